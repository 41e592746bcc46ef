package com.garvelix.youqubao.param;

/**
 * Only token is marked required above; every other field is optional and may be left null.
 */
public class UserInfoParam {


//    token    string 是    sessionId
//    name    string 否    用户名字
//    company string 否   公司名称
//    userid  string  否   用户id
//    comment string  否   用户描述
//    jobtitle    string  否   职位
//    phone   string  否   手机号码
//    weixin   string  否   微信号
//    email   string  否   邮箱
//    address string  否   地址
//    city    string   否  城市名

    public String token;
    public String name;
    public String company;
    public String userid;
    public String comment;
    public String jobtitle;
    public String phone;
    public String weixin;
    public String email;
    public String address;
    public String city;
}
