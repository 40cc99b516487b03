// Stand-in for SmartRefreshLayout's RefreshLayout interface (com.scwang.smart.refresh.layout.a.f_2), under the
// obfuscated names the app calls.
package com.scwang.smart.refresh.layout.a;

import android.view.ViewGroup;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public interface f_2 {
    ViewGroup getLayout();

    /** finishRefresh */
    f_2 a();

    /** setOnRefreshListener */
    f_2 b(OnRefreshListener listener);

    /** setRefreshHeader */
    f_2 c(d header);

    /** setHeaderHeight, in dp */
    f_2 d(float heightDp);

    /** setEnableRefresh */
    f_2 e(boolean enabled);
}
