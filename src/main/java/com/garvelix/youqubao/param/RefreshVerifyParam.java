/*
 * Declares an empty class that has no fields or behaviour.
 */
package com.garvelix.youqubao.param;

public class RefreshVerifyParam {
}
