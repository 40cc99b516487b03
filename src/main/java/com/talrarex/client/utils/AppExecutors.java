package com.talrarex.client.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads. Callers block on sockets for many seconds, so one cached pool serves
 * every name; networkIO runs its tasks one at a time, in order (RTCP connect, send, disconnect).
 */
public class AppExecutors {

    private static final AppExecutors INSTANCE = new AppExecutors();

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ExecutorService networkIO = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor networkExecutor() {
        return pool;
    }

    public Executor getIoExecutor() {
        return pool;
    }

    public Executor getExecutor() {
        return pool;
    }

    public Executor taskExecutor() {
        return pool;
    }
}
