package com.talrarex.client.utils;

/**
 * A process-wide value starting at 1. Any class can read or overwrite it, with no locking.
 */
public class StateHolder {
    public static int state = 1;
    // The screen density, stored by the main screen at start-up.
    public static int densityDpi;
}
