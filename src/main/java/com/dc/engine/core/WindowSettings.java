package com.dc.engine.core;

/**
 * Token窗口设置类。
 */
public final class WindowSettings {
	/** 大窗口偏移秒数 */
    public int iLargeWindowSeconds;
    /** 中窗口偏移秒数 */
    public int iMediumWindowSeconds;
    /** 小窗口偏移秒数 */
    public int iSmallWindowSeconds;
    /** 窗口偏移 */
    public int windowOffset;


}
