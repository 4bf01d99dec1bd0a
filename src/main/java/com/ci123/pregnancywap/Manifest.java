/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.ci123.pregnancywap;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.ci123.pregnancywap.permission.JPUSH_MESSAGE";
    }
}
