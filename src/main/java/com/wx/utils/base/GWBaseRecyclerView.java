/*
 * Base RecyclerView adapter that keeps its own copy of the items and routes each bind to a typed
 * subclass method with the item at that position. Subclasses still create holders through
 * RecyclerView.Adapter's onCreateViewHolder.
 */
package com.wx.utils.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class GWBaseRecyclerView<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter{
    protected List<T> dataList = new ArrayList<>();
    protected Context context;

    /**
     * Copies the given items, so later changes to the caller's list don't reach the adapter; null
     * gives an empty list.
     */
    public GWBaseRecyclerView(Context context, List<T> dataList) {
        if (dataList != null) {
            this.dataList.addAll(dataList);
        }
        this.context = context;
    }

    public GWBaseRecyclerView(Context context) {
        this.context = context;
    }

    protected abstract void onBindViewHolder(VH holder, T element, int position);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            // The cast to VH is unchecked; exceptions from the subclass bind are printed rather
            // than thrown.
            this.onBindViewHolder((VH) holder, dataList.get(position), position);
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
