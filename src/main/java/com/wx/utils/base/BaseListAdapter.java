/*
 * Base ListView adapter that keeps items in a list and builds rows with the view-holder pattern.
 * Subclasses supply the row layout, a holder built from an inflated row, and convert, which fills
 * a holder for one item. getView calls all three in that order for a new row and only convert for
 * a recycled one. Adding items tells the list to redraw.
 */
package com.wx.utils.base;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, V> extends BaseAdapter {
    protected Context context;
    protected List<T> dataList = new ArrayList<>();
    protected Typeface typeface;

    /**
     * Loads the font from the app's assets once per adapter and keeps it in typeface for
     * subclasses.
     */
    public BaseListAdapter(Context context) {
        this.context = context;
        String ttfPath="fonts/lisu.ttf";
        typeface=  Typeface.createFromAsset(context.getAssets(), ttfPath);
    }

    protected abstract void convert(V viewHolder, T entity, int position);

    protected abstract int getLayoutId();

    protected abstract V getViewHolder(final View view);

    public void add(T item) {
        dataList.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> list) {
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
        V viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, getLayoutId(), null);
            viewHolder = getViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row carries the holder that was set as its tag when it was first
            // inflated.
            viewHolder = (V) convertView.getTag();
        }
        convert(viewHolder, getItem(position), position);

        }  catch (Exception e) {
            // Failures while inflating or binding are logged rather than thrown; the returned view
            // is whatever convertView holds at that point.
            LogUtils.e(e);
        }
        return convertView;
    }
}
