/*
 * Holds one permission name as a string constant, nested under a permission class.
 */
package com.garvelix.youqubao;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.garvelix.youqubao.permission.JPUSH_MESSAGE";
    }
}
