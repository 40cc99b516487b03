// Stand-in for SmartRefreshLayout's RefreshKernel (com.scwang.smart.refresh.layout.a.e): the layout handed to its
// header and content wrapper.
package com.scwang.smart.refresh.layout.a;

public interface e {
    f_2 getRefreshLayout();
}
