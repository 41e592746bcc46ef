package com.garvelix.youqubao.analysis;

import java.io.Serializable;

//圈子类型信息
public class CircleFriendTypeData implements Serializable{
    /**
     * All fields are Strings, which keeps the Serializable contract; any new field must be
     * serializable too.
     */
    public String circletypeid;		//类型id
    public String name;			//类型名
    public String detail_intro;	//类型简介
    public String thumbnail;		//缩略图
    public String detail_background;//详情页背景
    public String detail_icon;		//详情页显示图片
}
