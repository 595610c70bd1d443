/*
 * Builds the ordered pages of one sale's story for a pager: a page for the sale itself, then its
 * banner image, then a text page followed by an image page for each stored section. Every page is
 * also reported to the TrackPageSectionInterface host, which gets onSectionAddComplete once all
 * rows are read. getItem records each fragment it creates by position, so getFragmentAtIndex can
 * return it later.
 */
package com.dordanor.ui.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dordanor.beans.Producer;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleDisplaySection;
import com.dordanor.beans.SaleImage;
import com.dordanor.beans.SaleImageSection;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.enums.SaleImageType;
import com.dordanor.enums.SaleProductType;
import com.dordanor.enums.SaleSectionType;
import com.dordanor.ui.activities.interfaces.TrackPageSectionInterface;
import com.dordanor.ui.fragments.ProductStorySectionFragment;

import java.util.ArrayList;
import java.util.Date;

public class ProductStorySectionFragmentAdapter extends FragmentStatePagerAdapter {
	private final String TAG = ProductStorySectionFragmentAdapter.class.getName();
	private ArrayList<ProductStorySectionFragment> mFragments;
	private ArrayList<SaleDisplaySection> mSections;
	private TrackPageSectionInterface mTrackPage;

	public ProductStorySectionFragmentAdapter(FragmentManager fm, Long localSaleId, Context ctx) {
		super(fm);

		// The Context must implement TrackPageSectionInterface, or this cast throws.
		mTrackPage = (TrackPageSectionInterface) ctx;
		mSections = new ArrayList<SaleDisplaySection>();
		mFragments = new ArrayList<ProductStorySectionFragment>();
		DordaNorDB db = new DordaNorDB(ctx);
		Cursor sale = db.getSaleByLocalId(localSaleId);
		// Without a matching sale row, no sale or banner pages are added and the list begins with
		// the section pages.
		if (sale.moveToFirst()) {
			final Sale s = new Sale(sale.getLong(1), sale.getString(2),
					sale.getString(3), sale.getString(4), sale.getString(5),
					sale.getString(6), sale.getString(9), new Date(
							sale.getLong(10)), new Date(sale.getLong(11)),
					sale.getInt(12), sale.getInt(13), null, null, new Producer(
							sale.getLong(15), sale.getString(16), sale
									.getString(17), sale.getString(18), sale
									.getString(19), null), sale.getInt(21) == 1,
							SaleProductType.get(sale.getString(22)));

			s.setTopLevelPriceFromDb(sale.getDouble(20));

			s.addImage(new SaleImage(SaleImageType.BANNER, sale.getString(7)));
			s.addImage(new SaleImage(SaleImageType.SHARE, sale.getString(8)));
			// A timestamp string ties a page to its image page, since both get the same
			// identifier. One addSectionId call follows each addSection, so the host's id list
			// grows in step with its section list.
			String ident = ""+new Date().getTime();
			s.setSaleSectionIdentifier(ident);
			mSections.add(s);
			mTrackPage.addSection(s);
			final SaleImageSection sis = new SaleImageSection(s.getBannerPhoto().getPath());
			sis.setSaleSectionIdentifier(ident);
			mSections.add(sis);
			mTrackPage.addSection(sis);
			mTrackPage.addSectionId(ident);
			mTrackPage.addSectionId(ident);
		}

		sale.close();

		// Each section row yields two pages sharing one identifier; e.g. two rows add four pages
		// after the two sale pages, six in total.
		Cursor sections = db.getSectionsForLocalSaleId(localSaleId);
		while (sections.moveToNext()) {
			SaleSection ss = new SaleSection(sections.getLong(1),
					sections.getString(3), sections.getString(4),
					sections.getString(5), sections.getInt(6),
					SaleSectionType.get(sections.getString(7)), new SaleImage(
							SaleImageType.SECTION, sections.getString(8)));
			String ident = ""+new Date().getTime();
			ss.setSaleSectionIdentifier(ident);
			mSections.add(ss);
			mTrackPage.addSection(ss);
			mTrackPage.addSectionId(ident);
			final SaleImageSection sis = new SaleImageSection(ss.getImage().getPath());
			sis.setSaleSectionIdentifier(ident);
			mSections.add(sis);
			mTrackPage.addSection(sis);
			mTrackPage.addSectionId(ident);
		}
		
		sections.close();
		
		mTrackPage.onSectionAddComplete();
	}

	@Override
	public Fragment getItem(int indx) {
		ProductStorySectionFragment pssf = ProductStorySectionFragment.newInstance(mSections.get(indx), indx);
		// Pages may be requested out of order (a table-of-contents jump), so the list is padded
		// with nulls up to the position first.
		while(mFragments.size() <= indx) {
			mFragments.add(null);
		}
		mFragments.set(indx, pssf);
		return pssf;
	}

	@Override
	public int getCount() {
		return mSections.size();
	}

	/**
	 * Returns null for positions never built or only padded; entries stay set after destroyItem
	 * runs.
	 */
	public Fragment getFragmentAtIndex(int indx) {
		if(indx < mFragments.size()) {
			return mFragments.get(indx);
		}else {
			return null;
		}
	}

	public SaleDisplaySection getSection(int indx) {
		return mSections.get(indx);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

}
