/*
 * Holds the custom push messaging permission name as a constant for this package.
 */
package com.norraro.basketball.traditional;

public final class Manifest {
    public static final class permission {
        /* 申请正常级工程授权允许使用PushSDK */
        public static final String JPUSH_MESSAGE = "com.norraro.basketball.traditional.permission.JPUSH_MESSAGE";
    }
}
