/*
 * Binds each cursor row to a sale section layout that shows the section title, an icon chosen from
 * the section name, and HTML-rendered content. The layout also holds sale-level header views, and
 * these are hidden on every row. Only the final row reveals the bottom padding and the hearts
 * image.
 */
package com.dordanor.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.beans.Sale;
import com.dordanor.ui.DordaNorUtil;

import uk.co.senab.bitmapcache.CacheableImageView;

public class GetProductStoryAdapter extends CursorAdapter {


	protected Sale mSale;
    protected Typeface prentonRpCondBlack;

	public GetProductStoryAdapter(Context context, Cursor c, Sale sale) {
		// The false flag turns off auto-requery, so the cursor is not refreshed automatically when
		// its data changes.
		super(context, c, false);
		mSale = sale;
        prentonRpCondBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Prenton-RP-Cond-Black.otf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
	}

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The layout is inflated without a parent, so the root element's layout parameters from
        // the XML are not resolved against the list.
        return LayoutInflater.from(context).inflate(R.layout.component_sale_section, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor position is read here so that the last row can be detected below; a four-row
        // cursor has its last row at position 3.
        int position = cursor.getPosition();
        TextView title = (TextView) view.findViewById(R.id.sale_title);
        TextView saleProducerCredit = (TextView) view.findViewById(R.id.sale_producer_credit);
        TextView saleShortBlurb = (TextView) view.findViewById(R.id.sale_short_blurb);
        TextView sectionTitle = (TextView) view.findViewById(R.id.section_title);
        CacheableImageView sectionLogo = (CacheableImageView) view.findViewById(R.id.section_logo);
        TextView sectionContent = (TextView) view.findViewById(R.id.section_text);
        TextView extraPadding = (TextView) view.findViewById(R.id.extra_padding_bottom);
        ImageView dordanorHearts = (ImageView) view.findViewById(R.id.dordanor_hearts_u);

        sectionTitle.setText(cursor.getString(3));
        // Column 5 holds HTML markup, which Html.fromHtml renders into styled text.
        sectionContent.setText(Html.fromHtml(cursor.getString(5)));
        // Column 3 serves both as the visible title and as the key for the black icon lookup.
        String sectionType = cursor.getString(3);
        sectionLogo.setImageResource(DordaNorUtil.getResourceIdForSectionName(sectionType, DordaNorUtil.BLACK_ICON));

            // These header views are part of the shared layout and are hidden every time a row is
            // bound.
            title.setVisibility(View.GONE);
            saleProducerCredit.setVisibility(View.GONE);
            saleShortBlurb.setVisibility(View.GONE);

        // only the last row shows the bottom padding and hearts
        if (position == cursor.getCount()-1) {
            extraPadding.setVisibility(View.VISIBLE);
            dordanorHearts.setVisibility(View.VISIBLE);
        } else {
            // These are reset to GONE because row views are recycled, and a view reused from the
            // last row would otherwise keep showing them.
            extraPadding.setVisibility(View.GONE);
            dordanorHearts.setVisibility(View.GONE);
        }
    }
}
