/*
 * Update flag as two constants, NOT_UPDATE with code 0 and UPDATE with 1; toString labels it
 * ResponseCode rather than the enum name.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : 响应码状态
 * 0:表示数据未更新   1:表示数据更新
 */
public enum ResponseCodeStatus {
    NOT_UPDATE(0),
    UPDATE(1);

    private int code;

    ResponseCodeStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "ResponseCode{" +
                "code=" + code +
                '}';
    }
}
