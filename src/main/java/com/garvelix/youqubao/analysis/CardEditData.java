/*
 * Pairs a TextView with its input settings and text. The four-argument constructor leaves the text
 * fields null until setContentText is called.
 */
package com.garvelix.youqubao.analysis;

import android.widget.TextView;

public class CardEditData {
    public TextView textView;
    public String contentText;
    public String showText;
    public String inputTitle;
    public int inputType;
    public boolean isEssential;
    public boolean isPhone;

    public CardEditData() {

    }

    public CardEditData(TextView view, String inputTitle, boolean isEssential, boolean isPhone) {
        this.textView = view;
        this.inputTitle = inputTitle;
        this.isEssential = isEssential;
        this.isPhone = isPhone;
    }

    /**
     * Sets both contentText and showText to the same value, so the two match right after this
     * call.
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
        showText = this.contentText;
    }
}
