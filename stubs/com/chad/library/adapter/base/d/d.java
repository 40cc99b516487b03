// Stand-in for BaseRecyclerViewAdapterHelper's LoadMoreModule marker (com.chad.library.adapter.base.d.d).
package com.chad.library.adapter.base.d;

public interface d {
}
