/*
 * Backs a pager with one CurrentSaleFragment per active sale, reading the sale ids once from the
 * local database in the constructor. The list is not refreshed afterwards. When the query returns
 * no rows, the Context is cast to SaleInformationListener to report that, and the row count goes
 * to the optional NumberOfSalesListener.
 */
package com.dordanor.ui.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.ui.activities.interfaces.NumberOfSalesListener;
import com.dordanor.ui.activities.interfaces.SaleInformationListener;
import com.dordanor.ui.fragments.CurrentSaleFragment;

import java.util.ArrayList;

public class CurrentSaleListFragmentAdapter extends FragmentStatePagerAdapter {
	private final String TAG = CurrentSaleListFragmentAdapter.class.getName();
	private ArrayList<Long> mSections;

	public CurrentSaleListFragmentAdapter(FragmentManager fm, Context ctx, NumberOfSalesListener mNumSales) {
		super(fm);

		mSections = new ArrayList<Long>();
		DordaNorDB db = new DordaNorDB(ctx);
		Cursor sale = db.getActiveSales();
		
		int count = 0;
		
		if (sale.getCount() == 0) {
			 ((SaleInformationListener) ctx).noSaleData();
		}
		
		while (sale.moveToNext()) {
			// Column 0 of each row is taken as the sale id passed to the page fragment.
			mSections.add(sale.getLong(0));
			count++;
		}
		sale.close();
		
		if (mNumSales != null) mNumSales.updateNumberOfSales(count);
		
	}

	@Override
	public Fragment getItem(int indx) {
		return CurrentSaleFragment.newInstance(mSections.get(indx), indx);
	}

	@Override
	public int getCount() {
		return mSections.size();
	}

}
