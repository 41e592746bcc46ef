/*
 * Pairs a success flag with a path string, with no behaviour.
 */
package com.garvelix.youqubao.analysis;

public class UpWorkData {
    public boolean success;
    public String path;
}
