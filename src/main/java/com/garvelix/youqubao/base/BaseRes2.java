/*
 * Adds a single typed data object, which is read after code is checked to be 0.
 */
package com.garvelix.youqubao.base;

public class BaseRes2<T> extends BaseRes {
    public T data;
}
