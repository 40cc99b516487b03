/*
 * Mutable FtpResult that each task creates with an initial code and message, then overwrites as
 * its steps succeed or fail before returning it. Size has no constructor argument and stays 0
 * unless setSize is called.
 */
package com.ralrara.common.ftpclient.manager;

import com.ralrara.common.ftpclient.FtpResult;

public class FtpResultImpl implements FtpResult {

    private int code;
    private long size;
    private String message;

    public FtpResultImpl(int code, String msg) {
        this.code = code;
        this.message = msg;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
