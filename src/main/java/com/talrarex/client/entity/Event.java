package com.talrarex.client.entity;

/**
 * A touch from the receiver in phone pixels. Action 0 down, 1 up, 2 move.
 */
public class Event {
    private final int action;
    private final int x;
    private final int y;

    public Event(int action, int x, int y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
