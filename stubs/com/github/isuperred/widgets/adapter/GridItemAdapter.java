/*
 * Replacement for the outside widget library's grid adapter: a leanback ItemBridgeAdapter over
 * an ObjectAdapter whose item views hand clicks and long clicks, with their item, to the
 * listeners that a subclass gives. Own code, written from its callers.
 */
package com.github.isuperred.widgets.adapter;

import android.view.View;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

public class GridItemAdapter extends ItemBridgeAdapter {
    public interface OnItemClickListener {
        void onItemClick(View view, Presenter.ViewHolder holder, Object item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, Presenter.ViewHolder holder, Object item);
    }

    public GridItemAdapter(ObjectAdapter adapter) {
        super(adapter);
    }

    public OnItemClickListener getOnItemClickListener() {
        return null;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return null;
    }

    @Override
    protected void onBind(ItemBridgeAdapter.ViewHolder holder) {
        OnItemClickListener click = getOnItemClickListener();
        OnItemLongClickListener longClick = getOnItemLongClickListener();
        View view = holder.getViewHolder().view;
        view.setOnClickListener(click == null ? null
                : v -> click.onItemClick(v, holder.getViewHolder(), holder.getItem()));
        view.setOnLongClickListener(longClick == null ? null
                : v -> longClick.onItemLongClick(v, holder.getViewHolder(), holder.getItem()));
    }
}
