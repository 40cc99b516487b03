/*
 * Keeps the running Application in a static field that all three getters return, and hands it to
 * the preferences store and utility library at startup; before onCreate every getter returns null.
 */
package com.talrarex.client;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.talrarex.client.cache.SharedPreferencesUtil;

public class XbhApplication extends Application {

    private static XbhApplication instance;

    public static XbhApplication getInstance() {
        return instance;
    }

    public static XbhApplication getAppContext() {
        return instance;
    }

    public static XbhApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferencesUtil.init(this);
        Utils.init(this);
    }
}
