// Stand-in for SmartRefreshLayout's RefreshHeader (com.scwang.smart.refresh.layout.api.RefreshHeader).
package com.scwang.smart.refresh.layout.api;

public interface RefreshHeader extends RefreshComponent {
}
