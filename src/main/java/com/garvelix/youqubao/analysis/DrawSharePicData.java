/*
 * Bundles a string with a line limit, maximum width, font height, colour and start Point. The
 * six-argument constructor fills every field; the empty one leaves them null or 0.
 */
package com.garvelix.youqubao.analysis;

import android.graphics.Point;

public class DrawSharePicData {
    public String text;
    public int maxLines;
    public int maxTextWidth;
    public int fontHeight;
    public int fontColor;
    public Point startPoint;

    public DrawSharePicData() {
    }

    public DrawSharePicData(String text, int maxLines, int maxTextWidth, int fontHeight, int fontColor, Point startPoint) {
        this.text = text;
        this.maxLines = maxLines;
        this.maxTextWidth = maxTextWidth;
        this.fontHeight = fontHeight;
        this.fontColor = fontColor;
        this.startPoint = startPoint;
    }
}
