package com.ci123.pregnancywap.partquan;

/**
 * 加载状态
 */
public class LoadState {

    /**
     * Values are 0, 1 and 2, compared by value.
     */
    public static int LOADSTATE_IDLE = 0;
    public static int LOADSTATE_LOADING = LoadState.LOADSTATE_IDLE + 1;
    public static int LOADSTATE_LOADING_MORE = LoadState.LOADSTATE_IDLE + 1 + 1;

}
