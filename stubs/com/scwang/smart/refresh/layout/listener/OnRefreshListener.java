// Stand-in for SmartRefreshLayout's OnRefreshListener (com.scwang.smart.refresh.layout.listener.OnRefreshListener).
package com.scwang.smart.refresh.layout.listener;

import com.scwang.smart.refresh.layout.a.f_2;

public interface OnRefreshListener {
    void onRefresh(f_2 refreshLayout);
}
