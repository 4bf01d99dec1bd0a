/*
 * Integer codes for a loader's state: idle, loading, or loading more.
 */
package com.ci123.pregnancywap.partquan;

/**
 * 加载状态
 */
public class LoadState {

    public static int LOADSTATE_IDLE = 0;
    public static int LOADSTATE_LOADING = 1;
    public static int LOADSTATE_LOADING_MORE = 2;

}
