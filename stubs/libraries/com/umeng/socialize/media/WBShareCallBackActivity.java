/*
 * Stand-in for the UMeng share SDK, which can't be had here: the screen Weibo returns to after a
 * share. With no Weibo SDK it has nothing to receive and closes.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
