/*
 * Drawing board tool modes: select passes touches on, pen draws, eraser clears.
 */
package com.talrarex.client.whiteboard.bean;

public enum PaintMode {
    MODE_SELECT,    // 选择模式，不能画线
    MODE_PEN,       // 画笔模式，画线
    MODE_ERASER,    // 橡皮擦模式，擦线
}
