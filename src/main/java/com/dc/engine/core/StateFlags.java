package com.dc.engine.core;

/**
 * 状态标志。
 */
public final class StateFlags {

    /** 是否激活 */
    public boolean active = false;
    /** 重试次数 */
    int retries = 0;
}
