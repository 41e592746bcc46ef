package com.garvelix.youqubao.analysis;

/**
 * Profile fields as strings; any of them may be null when not assigned.
 */
public class UserInfoData {
    public String userid;		//用户id
    public String name;		//姓名
    public String jobtitle;	//职位
    public String company;	//公司
    public String phone;		//手机
    public String address;	//地址
    public String city;		//所在城市
    public String weixin;		//微信
    public String comment;	//业务介绍
    public String email;		//邮箱
}
