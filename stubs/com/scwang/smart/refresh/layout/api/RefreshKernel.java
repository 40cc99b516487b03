// Stand-in for SmartRefreshLayout's RefreshKernel (com.scwang.smart.refresh.layout.api.RefreshKernel): the kernel
// handed to its header and content wrapper (neither calls anything on it).
package com.scwang.smart.refresh.layout.api;

public interface RefreshKernel {
}
