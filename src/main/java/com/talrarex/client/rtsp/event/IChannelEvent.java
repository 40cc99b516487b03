/*
 * Callbacks for a channel connection: connect and read get the selection key that fired, write
 * gets none, and error gets the failure.
 */
package com.talrarex.client.rtsp.event;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface IChannelEvent {
    /**
     * 连接回调
     */
    void connect(SelectionKey key) throws IOException;

    /**
     * 读数据回调
     */
    void read(SelectionKey key) throws IOException;

    /**
     * 发送数据回调
     */
    void write() throws IOException;

    /**
     * 连接发送错误回调
     */
    void error(Exception e);
}
