/*
 * Adds a list-valued data field to BaseRes's code and msg.
 */
package com.garvelix.youqubao.base;

import java.util.ArrayList;

public class BaseRes1<T> extends BaseRes {
    public ArrayList<T> data;
}
