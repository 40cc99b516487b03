/*
 * Copy-stream listener that forwards byte counts from storeFile to its UploadTask, substituting
 * the total measured before the upload for the stream size the library reports.
 */
package com.ralrara.common.ftpclient.manager;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

class ProgressForwarder implements CopyStreamListener {
    final UploadTask owner;
    final long total;

    ProgressForwarder(UploadTask owner, long total) {
        this.owner = owner;
        this.total = total;
    }

    @Override
    public void bytesTransferred(CopyStreamEvent event) {
    }

    @Override
    public void bytesTransferred(long transferred, int blockSize, long streamSize) {
        owner.reportProgress(transferred, total);
    }
}
