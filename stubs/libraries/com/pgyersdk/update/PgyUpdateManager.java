/*
 * Stand-in for Pgyer's update SDK, whose update server can't be had here: no update is ever
 * offered.
 */
package com.pgyersdk.update;

import android.app.Activity;

public class PgyUpdateManager {
    public static void register(Activity activity) {
    }
}
