/*
 * Holds one image request: the url to load, the target CacheableImageView, the loaded
 * BitmapDrawable, and options for size, default image, fade-in and blur. A loader stores the
 * result with setDrawable. It then checks isDrawableReady, which compares the view's tag with the
 * url, before calling setImageDrawable. setCacheableImageViewTag writes that tag, and setToDefault
 * shows a placeholder resource instead. The view's tag is the shared state that ties a finished
 * load to the view that still wants it.
 */
package com.dordanor.core.util.ui.bean;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.dordanor.R;
import com.dordanor.core.util.ui.DrawableManager;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
* a class for storing various properties for loading and setting drawables in UI 
* elements.
* 
*/
public class UIDrawableToLoad {

	private static String TAG = DrawableManager.class.getName();
	/**
	 * Compared, lower-cased and trimmed, against the view's tag to decide whether the loaded
	 * drawable still belongs to that view.
	 */
	private final String url;
	private BitmapDrawable drawable;
	/**
	 * Null when the url-only constructor is used. Every method that touches the view then does
	 * nothing, and isDrawableReady returns false.
	 */
	private final CacheableImageView imageView;
	private Object tag;
	private boolean blur;
	/**
	 * Null makes setToDefault fall back to R.drawable.image_holder_16_9.
	 */
	private Integer defaultResourceId;
	/**
	 * Desired width and height stay null unless they come from the size constructor or the
	 * setters; this class only stores them.
	 */
	private Integer desiredWidth;
	private Integer desiredHeight;
	/**
	 * Boxed, and setImageDrawable unboxes it whenever there is a view, so it must be non-null in
	 * that case.
	 */
	private Boolean fadeIn;
	/**
	 * False stops setToDefault from replacing the view's image.
	 */
	private Boolean allowSetDefault;

	/**
	 * Request with no view: a drawable can be stored, but nothing is ever shown.
	 */
	public UIDrawableToLoad(String url) {
		this.url = url;
		this.imageView = null;
		this.fadeIn = false;
		this.blur = false;
		this.allowSetDefault = true;

	}

	public UIDrawableToLoad(String url, CacheableImageView imageView) {
		this.url = url;
		this.imageView = imageView;
		this.fadeIn = false;
		this.blur = false;
		this.allowSetDefault = true;
	}

	public UIDrawableToLoad(String url, CacheableImageView imageView,
			Boolean fadeIn) {
		this.url = url;
		this.imageView = imageView;
		this.fadeIn = fadeIn;
		this.blur = false;
		this.allowSetDefault = true;
	}

	public UIDrawableToLoad(String url, CacheableImageView imageView,
			Boolean fadeIn, Boolean allowSetDefault) {
		this.url = url;
		this.imageView = imageView;
		this.fadeIn = fadeIn;
		this.blur = false;
		this.allowSetDefault = allowSetDefault;
	}

	/**
	 * Height comes before width in this parameter list.
	 */
	public UIDrawableToLoad(String url, CacheableImageView imageView,
			int desiredHeight, int desiredWidth, boolean allowSetDefault) {
		this.url = url;
		this.imageView = imageView;
		this.desiredHeight = desiredHeight;
		this.desiredWidth = desiredWidth;
		this.fadeIn = false;
		this.blur = false;
		this.allowSetDefault = allowSetDefault;

	}

	public UIDrawableToLoad(String url, CacheableImageView imageView,
			int defaultResourceId) {
		this.url = url;
		this.imageView = imageView;
		this.defaultResourceId = defaultResourceId;
		this.fadeIn = false;
		this.blur = false;
		this.allowSetDefault = true;
	}

	public UIDrawableToLoad(String url, CacheableImageView imageView,
			int defaultResourceId, boolean fadeIn) {
		this.url = url;
		this.imageView = imageView;
		this.defaultResourceId = defaultResourceId;
		this.fadeIn = fadeIn;
		this.blur = false;
		this.allowSetDefault = true;
	}

	/**
	 * The only constructor that takes an already-loaded drawable and an arbitrary tag object.
	 */
	public UIDrawableToLoad(String url, BitmapDrawable drawable,
			CacheableImageView imageView, Object tag) {
		this.url = url;
		this.drawable = drawable;
		this.imageView = imageView;
		this.tag = tag;
		this.blur = false;
		this.fadeIn = false;
		this.allowSetDefault = true;

	}

	public void cleanup() {

	}

	public String getUrl() {
		return this.url;
	}

	public BitmapDrawable getDrawable() {
		return drawable;
	}

	public void setDrawable(BitmapDrawable drawable, Context ctx) {
		this.drawable = drawable;

	}

	public CacheableImageView getCacheableImageView() {
		return imageView;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Sets the tag only when the view has none, so an existing tag is never overwritten. A null or
	 * empty url stores "" rather than leaving the tag null. Example: an untagged view with url
	 * "a.jpg" gets the tag "a.jpg"; a later request with url "b.jpg" leaves "a.jpg" in place.
	 */
	public void setCacheableImageViewTag() {
		if (this.getCacheableImageView() != null
				&& this.getCacheableImageView().getTag() == null) {
			if (this.getUrl() != null && !this.getUrl().equals("")) {
				this.getCacheableImageView().setTag(this.getUrl());
			} else {
				this.getCacheableImageView().setTag("");
			}
		}
	}

	/**
	 * True only with a view, a drawable that has a bitmap, and a view tag equal to the url
	 * ignoring case and surrounding spaces. For example, the tag " A.jpg" matches the url "a.jpg".
	 */
	public boolean isDrawableReady() {
		boolean ret = false;
		if (this.imageView != null) {

			String tag;
			// A tag that is not a String makes this cast throw, and the method returns false.
			try {
				tag = (String) imageView.getTag();
			} catch (Exception e) {
				return ret;
			}
			if (this.drawable != null
					&& this.drawable.getBitmap() != null
					&& (tag != null && this.url != null)
					&& tag.toLowerCase().trim()
							.equals(this.url.toLowerCase().trim())) {

				ret = true;
			}
		}
		return ret;
	}

	public void setImageDrawable() {

		if (this.imageView != null) {
			// begin fade to new drawable
			if (this.fadeIn) {

				// Two layers, the app's dark colour then the new drawable; startTransition(200)
				// cross-fades from the first to the second over 200 ms.
				TransitionDrawable td = new TransitionDrawable(
						new Drawable[] {
								new ColorDrawable(imageView.getResources()
										.getColor(R.color.DordaNor_Dark)),
								this.drawable });
				imageView.setImageDrawable(td);
				td.startTransition(200);
			} else {
				imageView.setImageDrawable(this.drawable);
			}
		}
	}

	public void setToDefault() {

		// Uses the stored default resource id, or the 16:9 placeholder when none was given.
		if (allowSetDefault && this.getCacheableImageView() != null) {
			int resourceId = this.defaultResourceId == null ? R.drawable.image_holder_16_9
					: this.defaultResourceId.intValue();

			this.getCacheableImageView().setImageResource(resourceId);
		}
	}

	public boolean isBlur() {
		return blur;
	}

	public void setBlur(boolean blur) {
		this.blur = blur;
	}

	public Integer getDefaultResourceId() {
		return defaultResourceId;
	}

	public void setDefaultResourceId(Integer defaultResourceId) {
		this.defaultResourceId = defaultResourceId;
	}

	public Integer getDesiredWidth() {
		return desiredWidth;
	}

	public void setDesiredWidth(Integer desiredWidth) {
		this.desiredWidth = desiredWidth;
	}

	public Integer getDesiredHeight() {
		return desiredHeight;
	}

	public void setDesiredHeight(Integer desiredHeight) {
		this.desiredHeight = desiredHeight;
	}

	public Boolean getFadeIn() {
		return fadeIn;
	}

	public void setFadeIn(Boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

}
