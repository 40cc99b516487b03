/*
 * Holds the FTP host, port and login credentials that each task reads when it connects. Values are
 * set once in the constructor and exposed only through getters.
 */
package com.ralrara.common.ftpclient.manager;

public class FtpConfig {
    private String host;
    private String user;
    private String password;
    private int port;

    public FtpConfig(String host, String user, String password, int port) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }
}
