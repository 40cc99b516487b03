package com.chad.library.adapter.base.c;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Callback taking an adapter, a view, and an item position.
 */
public interface b {
    void a(BaseQuickAdapter<?, ?> adapter, View view, int position);
}
