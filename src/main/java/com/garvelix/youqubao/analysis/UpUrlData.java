/*
 * Pairs a success flag with a server string, with no behaviour.
 */
package com.garvelix.youqubao.analysis;

public class UpUrlData {
    public boolean success;
    public String server;
}
