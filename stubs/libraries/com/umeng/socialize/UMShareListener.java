/*
 * Stand-in for the UMeng share SDK, which can't be had here: only what the app calls.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onResult(SHARE_MEDIA media);

    void onError(SHARE_MEDIA media, Throwable t);

    void onCancel(SHARE_MEDIA media);
}
