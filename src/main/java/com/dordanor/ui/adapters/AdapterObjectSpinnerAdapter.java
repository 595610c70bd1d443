/*
 * Backs a spinner with a list of AdapterObject items, reading size, items and ids from the list
 * reference it was given on every call. Each row is a single TextView showing the item's display
 * value. The same view serves the drop-down, since BaseAdapter's drop-down view comes from
 * getView.
 */
package com.dordanor.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.ui.adapters.interfaces.AdapterObject;

import java.util.ArrayList;

/**
 * Spinner adapter for any list of AdapterObjects: each row shows the item's display value, and
 * the row id is the item's adapter id.
 */
public class AdapterObjectSpinnerAdapter extends BaseAdapter {

    private ArrayList<? extends AdapterObject> mItems;
    private LayoutInflater mInflater;

    public AdapterObjectSpinnerAdapter(ArrayList<? extends AdapterObject> items, Context context) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A null adapter id falls back to the row's position, so an item at position 3 without an
        // id reports 3.
        Long id = mItems.get(position).getAdapterId();
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and only its text is replaced, so the layout's root must be a
        // TextView for the cast to hold.
        TextView v = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.component_spinner_item_generic, parent, false));
        v.setText(mItems.get(position).getAdapterDisplayValue());
        return v;
    }
}
