/*
 * Groups share text and title, lists of Uri and URL strings, and an error text.
 */
package com.garvelix.youqubao.analysis;

import android.net.Uri;

import java.util.ArrayList;

public class SystemShareData {
    public String content;
    public String title;
    public ArrayList<Uri> uriList;
    public ArrayList<String> urlList;
    public String errorText;
}
