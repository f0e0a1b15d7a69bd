// Stand-in for BaseRecyclerViewAdapterHelper 1.x BaseItemDraggableAdapter: the draggable-list base class; here a BaseQuickAdapter (the code starts no drag).
package com.chad.library.adapter.base;

import java.util.List;

public abstract class BaseItemDraggableAdapter<T> extends BaseQuickAdapter<T> {

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
