/*
 * Groups the views of one scroll section so one call can recolor them: an overlay, plus either a
 * title and content pair or a title section whose children are text views. Each constructor fills
 * one of the two forms, and setBackgroundColor picks its branch by which fields are set. The image
 * view and URL are only stored and returned for callers.
 */
package com.dordanor.ui.activities.helpers.bean;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordanor.Constants;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ScrollSectionView {
	private final String TAG = ScrollSectionView.class.getName();
	private TextView scrollOverlay;
	private TextView title;
	private TextView content;
	private LinearLayout titleSection;
	private CacheableImageView overlayImage;
	private String imageUrl;
	
	/**
	 * Define which views to apply colors to
	 */
	public ScrollSectionView(TextView so, TextView t, TextView c,
			CacheableImageView oi, String iu) {
		scrollOverlay = so;
		title = t;
		content = c;
		overlayImage = oi;
		imageUrl = iu;
	}

	/**
	 * Define which views to apply colors to
	 */
	public ScrollSectionView(TextView so, LinearLayout ts,
			CacheableImageView oi, String iu) {
		scrollOverlay = so;
		titleSection = ts;
		overlayImage = oi;
		imageUrl = iu;
	}

	/**
	 * The overlay is made visible each time it is colored. If title and content are both set, they
	 * get the text color; otherwise each child of the title section is cast to TextView, and a
	 * child of another type throws a cast exception that is caught so later children are still
	 * colored.
	 */
	public void setBackgroundColor(int color, int textColor) {
		scrollOverlay.setBackgroundColor(color);
		scrollOverlay.setVisibility(View.VISIBLE);
		if (title != null && content != null) {
			title.setTextColor(textColor);
			content.setTextColor(textColor);
		}
		else if (titleSection != null){
			for (int i=0; i<titleSection.getChildCount(); i++) {
				try {
					((TextView)titleSection.getChildAt(i)).setTextColor(textColor);
				}
				catch (Exception ex) {
					// The caught exception is logged only when this constant is true; otherwise it
					// is dropped.
					if (Constants.THROW_CAUGHT_EXCEPTIONS)
						Log.e(TAG, "hmm", ex);
				}
			}
		}
	}

	public TextView getScrollOverlay() {
		return scrollOverlay;
	}

	public void setScrollOverlay(TextView scrollOverlay) {
		this.scrollOverlay = scrollOverlay;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public TextView getContent() {
		return content;
	}

	public void setContent(TextView content) {
		this.content = content;
	}

	public LinearLayout getTitleSection() {
		return titleSection;
	}

	public void setTitleSection(LinearLayout titleSection) {
		this.titleSection = titleSection;
	}

	public CacheableImageView getOverlayImage() {
		return overlayImage;
	}

	public void setOverlayImage(CacheableImageView overlayImage) {
		this.overlayImage = overlayImage;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
