/*
 * Stand-in for the UMeng share SDK, which can't be had here: only what the app calls.
 */
package com.umeng.socialize;

import android.app.Dialog;

public class Config {
    /** The dialog the app hands over to show while a share is prepared. */
    public static Dialog dialog;
}
