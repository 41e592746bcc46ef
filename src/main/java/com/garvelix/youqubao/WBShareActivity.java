/*
 * Subclasses the Umeng library's Weibo share callback activity and adds no behaviour of its own.
 */
package com.garvelix.youqubao;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
    // 微博接口回调
}
