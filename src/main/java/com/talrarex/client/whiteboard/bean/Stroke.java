/*
 * Holds one stroke: its color string, width, id, mode and Path. It has no setters, but the Path
 * object is shared, and DrawingBoardView extends it in place while the stroke is being drawn. The
 * color must be a string Color.parseColor accepts.
 */
package com.talrarex.client.whiteboard.bean;

import android.graphics.Path;

public class Stroke {
    // 颜色
    private String color;
    // 线条宽度
    private float width;
    // 线的 id
    private String id;
    // 线的路径数据
    private Path path;
    // 笔刷模式
    private PaintMode mode;

    public Stroke(String color,float width,String id,Path path,PaintMode mode){
        this.color = color;
        this.width = width;
        this.id = id;
        this.path = path;
        this.mode = mode;
    }

    public String getColor(){
        return color;
    }

    public String getId(){
        return  id;
    }

    public PaintMode getMode(){
        return mode;
    }

    public Path getPath(){
        return path;
    }

    public float getWidth(){
        return width;
    }
}
