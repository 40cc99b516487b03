/*
 * Read-only outcome of an FTP task: code, size and message; negative codes mark failures.
 */
package com.ralrara.common.ftpclient;

public interface FtpResult {

    int getCode(); //ResultCode，错误码

    long getSize(); //文件大小

    String getMessage();  //消息，一般是操作结果的字符描述,或上传文件路径
}
