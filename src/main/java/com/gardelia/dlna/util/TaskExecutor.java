package com.gardelia.dlna.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background threads of the DLNA part: one for building the content tree, one for video thumbnails.
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final Executor background = Executors.newSingleThreadExecutor();
    private final Executor thumbnail = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public Executor backgroundExecutor() {
        return background;
    }

    public Executor thumbnailExecutor() {
        return thumbnail;
    }
}
