// Stand-in for BaseRecyclerViewAdapterHelper's LoadMoreModule marker (com.chad.library.adapter.base.module.LoadMoreModule).
package com.chad.library.adapter.base.module;

public interface LoadMoreModule {
}
