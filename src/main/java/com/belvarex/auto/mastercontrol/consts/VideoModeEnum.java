/*
 * Integer codes for the two camera stream layouts a video mode takes.
 */
package com.belvarex.auto.mastercontrol.consts;

public class VideoModeEnum {
    // 左右各一路
    public static final int LEFT_RIGHT = 0;
    // 左右加后各一路
    public static final int LEFT_RIGHT_BACK = 1;

}
