/*
 * Holds one growable stroke list; getStrokes returns that same list, so additions go into the
 * group.
 */
package com.talrarex.client.whiteboard.bean;

import java.util.ArrayList;
import java.util.List;

public class StrokeGroup {
    private final List<Stroke> strokes = new ArrayList<>();

    /**
     * @return 笔迹集合
     */
    public List<Stroke> getStrokes() {
        return strokes;
    }
}
