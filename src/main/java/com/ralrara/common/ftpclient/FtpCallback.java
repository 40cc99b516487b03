/*
 * Receives one FtpResult; ExistsTask calls it from onPostExecute with every outcome.
 */
package com.ralrara.common.ftpclient;

public interface FtpCallback {

    void onResult(FtpResult result);
}
