/*
 * Plain holder of nine card strings, such as name, phone, company, email and weixin.
 */
package com.garvelix.youqubao.analysis;

public class CardData {
    public String name;
    public String phone;
    public String companyName;
    public String companyAddress;
    public String jobtitle;
    public String address;
    public String comment;
    public String email;
    public String weixin;
}
