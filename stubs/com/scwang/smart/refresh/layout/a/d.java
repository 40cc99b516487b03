// Stand-in for SmartRefreshLayout's RefreshHeader (com.scwang.smart.refresh.layout.a.d).
package com.scwang.smart.refresh.layout.a;

public interface d extends a {
}
