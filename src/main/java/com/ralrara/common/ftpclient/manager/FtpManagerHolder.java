/*
 * Eager singleton whose getManager creates one FtpManager on first call and returns that same
 * static instance on every later call.
 */
package com.ralrara.common.ftpclient.manager;

import com.ralrara.common.ftpclient.FtpProvider;

public class FtpManagerHolder implements FtpProvider {

    private static FtpManagerHolder INSTANCE = new FtpManagerHolder();
    private static FtpManager manager;

    private FtpManagerHolder() {
    }

    public static FtpProvider getInstance() {
        return INSTANCE;
    }

    public FtpManager getManager() {
        if (manager == null) {
            manager = new FtpManager();
        }
        return manager;
    }

}
