/*
 * Pairs a remote path string with an FtpConfig login parameter object; both start null and are set
 * separately, so either may still be null when read.
 */
package com.talrarex.client.entity;

import com.ralrara.common.ftpclient.manager.FtpConfig;

public class FTPLoginInfoAndRmotePath {

    private String remotePath;

    private FtpConfig  nFtpLoginParam;


    public String getRemotePath() {
        return remotePath;
    }

    public FtpConfig getnFtpLoginParam() {
        return nFtpLoginParam;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setnFtpLoginParam(FtpConfig nFtpLoginParam) {
        this.nFtpLoginParam = nFtpLoginParam;
    }
}
