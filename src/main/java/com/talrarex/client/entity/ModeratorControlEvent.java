/*
 * Carries a pair of integer codes, a control type and a control status, as a mutable event object;
 * the constructor sets both and nothing checks their range.
 */
package com.talrarex.client.entity;

public class ModeratorControlEvent {
    private int controlType;
    private int controlStatus;

    public ModeratorControlEvent(int controlType, int controlStatus) {
        this.controlType = controlType;
        this.controlStatus = controlStatus;
    }

    public int getControlStatus() {
        return controlStatus;
    }

    public int getControlType() {
        return controlType;
    }

    public void setControlStatus(int controlStatus) {
        this.controlStatus = controlStatus;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }
}
