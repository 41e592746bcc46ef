/*
 * Plain holder of brand strings, with user_set as the only int field.
 */
package com.garvelix.youqubao.analysis;

//我的品牌馆  参数
public class MyBrandData {
    public String brandid;
    public String thumbnail;
    public String name;
    public String namespell;
    public String intro_url;
    public String type_id;
    public int user_set;//1=在产品列表显示
}
