package com.garvelix.youqubao.analysis;

import java.util.ArrayList;

//圈子文章信息
public class CircleFriendListData {
    public String circleid;		//圈子id
    public String circle_type_name;//类型名
    public String title;				//标题
    public String headicon;			//头像url
    public String content;			//内容
    public ArrayList<String> content_array;
    public ArrayList<String> content_array_orig;
    public String desc;				//简介
    public String desc2;				//简介
    public String create_time;		//发布时间
    public String thumbnail;			//缩略图片
    public String author_system_icon;//系统头像
    public String circle_type;		//文章类型
    public String circle_mode;		//文章模型
    public String circle_recomend;	//推荐显示
    public boolean isNeedCheck = true;	//是否要检查
    /**
     * Starts at -1, a value no measured width can take, so it marks the width as not measured yet.
     */
    public int w = -1;				//标题宽度

    /**
     * Boxed Boolean, so null is a third state apart from true and false.
     */
    public Boolean unfoldedState;   // 展开状态
}
