// Stand-in for SmartRefreshLayout's RefreshKernel (com.scwang.smart.refresh.layout.a.e): the kernel handed to its
// header and content wrapper (neither calls anything on it).
package com.scwang.smart.refresh.layout.a;

public interface e {
}
