/*
 * Backs a spinner with a list of Country objects, read through the reference given at
 * construction. Each row is a TextView with the country's name, and the row id is the country's
 * own id. getPositionForId turns a stored country id back into the position to select.
 */
package com.dordanor.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.beans.Country;

import java.util.ArrayList;

/**
 * Spinner adapter of the countries the shop ships to, showing each country's name.
 */
public class CountryAdapter extends BaseAdapter {

    private ArrayList<Country> mCountries;
    private LayoutInflater mInflater;

    public CountryAdapter(ArrayList<Country> countries, Context context) {
        mCountries = countries;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The position of the country with this id, or 0 (the first country) when there is none.
     */
    public int getPositionForId(Long countryId) {
        // Linear scan using equals, so boxed ids match by value. With ids 5 and 9, asking for 9
        // gives 1, while 7 or null falls through to 0 and selects the first country.
        for (int i = 0; i < mCountries.size(); i++) {
            if (mCountries.get(i).getId().equals(countryId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mCountries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles the passed view and only swaps its text, so the layout's root must be a
        // TextView.
        TextView v = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.component_spinner_item_country, parent, false));
        v.setText(mCountries.get(position).getName());
        return v;
    }
}
