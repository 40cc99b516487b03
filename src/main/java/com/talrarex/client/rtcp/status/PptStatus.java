/*
 * Slide paging state with four codes: 0 for no paging, 1 for open, 2 for page down and 3 for page
 * up; toString prints only the code.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : ppt翻页状态
 */
public enum PptStatus {
    NOT_PAGE(0),
    OPEN_PAGE(1),
    DOWN_PAGE(2),
    UP_PAGE(3);
    private int code;

    PptStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "PptStatus{" +
                "code=" + code +
                '}';
    }
}
