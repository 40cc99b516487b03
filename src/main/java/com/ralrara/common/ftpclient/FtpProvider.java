/*
 * Method-less interface; FtpManagerHolder.getInstance returns its singleton typed as this.
 */
package com.ralrara.common.ftpclient;

public interface FtpProvider {
}
