/*
 * Runs a floating action bar that lives in a RelativeLayout and is shared by many screens. setup
 * looks up every child view once, wires the up, cart, overflow-menu and section-spinner handlers,
 * and raises the bar above its siblings. The hosting screen then adjusts the bar: price text on
 * the add-to-cart button, switching between cart and wait-list modes (recorded as the button's
 * tag), and showing or hiding the section spinner. Every view field stays null until setup runs,
 * so setup must come first. Wait-list changes update the button at once, then an AsyncTask maps
 * the local sale id to a server id, calls the wait-list API and mirrors the change in the local
 * database.
 */
package com.dordanor.ui.activities.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.User;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.GcmUtil;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.data.api.UserApiHandler;
import com.dordanor.data.api.WaitListApiHandler;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.AboutActivity;
import com.dordanor.ui.activities.AllProductsActivity;
import com.dordanor.ui.activities.AllSalesActivity;
import com.dordanor.ui.activities.CartActivity;
import com.dordanor.ui.activities.CollectionActivity;
import com.dordanor.ui.activities.ManageSettingsActivity;
import com.dordanor.ui.activities.ProfileActivity;
import com.dordanor.ui.activities.SignupLoginActivity;
import com.dordanor.ui.activities.interfaces.GetShareTextInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * The stored Context is cast to Activity by the up, logout and spinner handlers, so the helper
 * must be built with an Activity, not an application context.
 */
public class FloatingActionBarHelper {

    protected Context mContext;
    protected RelativeLayout mContainer;
    /**
     * Spinner positions for the three sections; they match the order in which setup adds the
     * entries to the spinner adapter (featured, all sales, past products).
     */
    public static int FEATURE_SECTION = 0;
    public static int ALL_SALES_SECTION = 1;
    public static int PAST_PRODUCTS = 2;


    protected Spinner mFeatureSelectSpinner;
    protected LinearLayout mLeftBar;
    protected LinearLayout mActionBarExtras;
    protected LinearLayout mRightBar;
    protected LinearLayout mUpButton;
    /**
     * Set only by setIsMainActivity; once true, the up button ignores taps.
     */
    private boolean isMainActivity = false;
    /**
     * Set through setLaunchMainActivityOnUp; when true, the up button finishes the current screen
     * and then starts MainActivity.
     */
    protected boolean launchMainActivityOnBack = false;
    protected RelativeLayout mViewCart;
    protected RelativeLayout mViewOverflowActions;
    /**
     * Looked up in the container's parent rather than in the container, so it can cover content
     * outside the bar; tapping it closes the overflow menu.
     */
    protected RelativeLayout mOverFlowActionsScreenCover;
    protected CacheableImageView mUpButtonArrow;
    protected CacheableImageView mUpButtonArrowPlaceHolder;
    protected CacheableImageView mActionBarUpDivider1;
    protected CacheableImageView mActionBarUpDivider2;
    protected TextView mActionBarOverflowAbout;
    protected TextView mActionBarOverflowFeedback;
    protected TextView mActionBarOverflowProfile;
    protected TextView mActionBarOverflowShare;
    protected TextView mActionBarOverflowLogout;
    protected RelativeLayout mLoggedInAddToCartContent;
    protected TextView mLoggedOutAddToCartText;
    protected RelativeLayout mAddToCart;
    protected TextView mAddToCartPrice;
    protected LinearLayout mFeatureAllProductSpinnerHolder;
    /**
     * Supplies the share item's text; may be null, in which case sharing falls back to string
     * resources.
     */
    protected GetShareTextInterface mGetShareTextInterface;


    public FloatingActionBarHelper(Context ctx) {
        this.mContext = ctx;
    }

    public void setGetShareTextInterface(GetShareTextInterface getShareTextInterface) {
        mGetShareTextInterface = getShareTextInterface;
    }

    public void setup(RelativeLayout container) {
        setup(container, null);
    }

    /**
     * The container must already have a View parent when this runs, because the screen cover is
     * found through container.getParent().
     */
    public void setup(RelativeLayout container, GetShareTextInterface getShareTextInterface) {
        this.mContainer = container;
        this.mLeftBar = (LinearLayout) container.findViewById(R.id.nav_action_bar);
        this.mRightBar = (LinearLayout) container.findViewById(R.id.nav_action_bar_right);
        this.mActionBarExtras = (LinearLayout) container.findViewById(R.id.action_bar_menu_extra_options);
        this.mOverFlowActionsScreenCover = (RelativeLayout) ((View) container.getParent()).findViewById(R.id.action_bar_extras_screen_cover);
        this.mUpButton = (LinearLayout) mLeftBar.findViewById(R.id.up_btn);
        this.mFeatureSelectSpinner = (Spinner) mLeftBar.findViewById(R.id.actionbar_feature_prod_spinner);
        this.mUpButtonArrow = (CacheableImageView) mLeftBar.findViewById(R.id.up_arrow_btn);
        this.mUpButtonArrowPlaceHolder = (CacheableImageView) mLeftBar.findViewById(R.id.up_arrow_btn_placeholder);
        this.mActionBarUpDivider1 = (CacheableImageView) mLeftBar.findViewById(R.id.action_bar_up_divider1);
        this.mActionBarUpDivider2 = (CacheableImageView) mLeftBar.findViewById(R.id.action_bar_up_divider2);
        this.mAddToCart = (RelativeLayout) mRightBar.findViewById(R.id.add_to_cart_btn);
        this.mAddToCartPrice = (TextView) mRightBar.findViewById(R.id.add_to_cart_words);
        this.mViewCart = (RelativeLayout) mRightBar.findViewById(R.id.view_cart_btn);
        this.mViewOverflowActions = (RelativeLayout) mRightBar.findViewById(R.id.clickable_extra_options_btn);
        this.mFeatureAllProductSpinnerHolder = (LinearLayout) mLeftBar.findViewById(R.id.feature_allprod_spinner_holder);
        this.mActionBarOverflowAbout = (TextView) mActionBarExtras.findViewById(R.id.action_bar_overflow_about);
        this.mActionBarOverflowFeedback = (TextView) mActionBarExtras.findViewById(R.id.action_bar_overflow_feedback);
        this.mActionBarOverflowProfile = (TextView) mActionBarExtras.findViewById(R.id.action_bar_overflow_profile);
        this.mActionBarOverflowShare = (TextView) mActionBarExtras.findViewById(R.id.action_bar_overflow_share);
        this.mActionBarOverflowLogout = (TextView) mActionBarExtras.findViewById(R.id.action_bar_overflow_logout);
        this.mLoggedInAddToCartContent = (RelativeLayout) mAddToCart.findViewById(R.id.logged_in_add_to_cart_content);
        this.mLoggedOutAddToCartText = (TextView) mAddToCart.findViewById(R.id.logged_out_add_to_cart_text);
        mGetShareTextInterface = getShareTextInterface;
        // Handlers are bound only after every view above has been found, since the listeners read
        // those fields.
        bindButtons();
        bindOverflowActions();
        setProfileOverflowFunction();
        // The entry order must stay in step with FEATURE_SECTION, ALL_SALES_SECTION and
        // PAST_PRODUCTS, because the listener maps the selected position to a screen by those
        // values.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(mContext.getString(R.string.featured));
        spinnerArray.add(mContext.getString(R.string.all_sales));
        spinnerArray.add(mContext.getString(R.string.past_products));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.component_actionbar_spinner_dropdown_item, spinnerArray);
        mFeatureSelectSpinner.setAdapter(spinnerArrayAdapter);
        mFeatureSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner reports its initial selection once it is laid out; this per-listener flag
            // swallows that single callback so that showing the bar does not start navigation by
            // itself.
            protected boolean firstEvent = true;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Do nothing on first event
                if (firstEvent) {
                    firstEvent = false;
                    return;
                }

                // Dims the system bars again after the dropdown closes.
                mFeatureSelectSpinner.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                // Go to feature
                if (i == FEATURE_SECTION) {
                    Intent allProductsIntent = new Intent().setClass(mContext, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity in the task and removes the
                    // screens above it instead of stacking a new copy.
                    allProductsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(allProductsIntent);
                    // A CollectionActivity is also finished explicitly, so it is not left behind
                    // when going back to the featured screen.
                    if (mContext instanceof CollectionActivity) {
                        ((Activity)mContext).finish();
                    }
                // Go to all sales
                } else if (i == ALL_SALES_SECTION){
                    Intent allSalesIntent = new Intent().setClass(mContext, AllSalesActivity.class);
                    allSalesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(allSalesIntent);
                // Go to past products
                } else if (i == PAST_PRODUCTS) {
                    Intent allProductsIntent = new Intent().setClass(mContext, AllProductsActivity.class);
                    allProductsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(allProductsIntent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mFeatureSelectSpinner.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                return;
            }
        });

        // Taps anywhere on the holder are forwarded to the spinner, so the whole area opens the
        // dropdown.
        mFeatureAllProductSpinnerHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFeatureSelectSpinner.performClick();
                mFeatureSelectSpinner.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        });
        // Raises the bar within its parent so it draws over the page content added before it.
        mContainer.bringToFront();
    }

    public void setLaunchMainActivityOnUp(boolean whatToDo) { launchMainActivityOnBack = whatToDo; }

    /**
     * When logged in, the button's tag picks the mode. A String tag "wait_list_button" or
     * "remove_wait_list_button" keeps the wait-list text. Any other tag, such as the Double that
     * setPrice stores (20.0 gives "20.0", which matches neither), or no tag at all, shows the cart
     * content.
     */
    public void setCartTextVisibility() {
        if (!PreferencesManager.isLoggedIn(mContext)) {
            mLoggedInAddToCartContent.setVisibility(View.GONE);
            mLoggedOutAddToCartText.setVisibility(View.VISIBLE);
            mLoggedOutAddToCartText.setText(mContext.getString(R.string.logged_out_add_to_cart_text));
        } else {
            if (mAddToCart.getTag() != null && (mAddToCart.getTag().toString().equals("wait_list_button") ||
                    mAddToCart.getTag().toString().equals("remove_wait_list_button"))) {
                mLoggedInAddToCartContent.setVisibility(View.GONE);
                mLoggedOutAddToCartText.setVisibility(View.VISIBLE);
            } else {
                mLoggedInAddToCartContent.setVisibility(View.VISIBLE);
                mLoggedOutAddToCartText.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Relabels the overflow profile item to match the current login state; setup calls it once,
     * and screens can call it again after login changes.
     */
    public void setProfileOverflowFunction() {
        if (!PreferencesManager.isLoggedIn(mContext)) {
            // View.findViewById checks the view's own id first, so this returns
            // mActionBarOverflowProfile itself.
            TextView t = (TextView) mActionBarOverflowProfile.findViewById(R.id.action_bar_overflow_profile);
            t.setText(R.string.logged_out_profile_text);
        } else {
            TextView t = (TextView) mActionBarOverflowProfile.findViewById(R.id.action_bar_overflow_profile);
            t.setText(R.string.profile_text);
        }
    }


    /**
     * index should be one of the section constants; the value goes straight to
     * Spinner.setSelection.
     */
    public void setFeatureSelectSpinner(int index, boolean animate) {
        mFeatureSelectSpinner.setSelection(index, animate);
    }

    /**
     * Swaps the up arrow for its placeholder image, removes the button background and disables the
     * up action.
     */
    public void setIsMainActivity() {
        mUpButtonArrow.setVisibility(View.GONE);
        mUpButtonArrowPlaceHolder.setVisibility(View.VISIBLE);
        mUpButton.setBackgroundResource(R.drawable.bg_transparent);
        this.isMainActivity = true;
    }

    private void bindButtons(){
        mUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On the main screen there is nothing to go up to, so the tap is ignored.
                if (isMainActivity) {
                    return;
                }
                ((Activity) mContext).finish();
                // The current screen is finished first; MainActivity is then started only when the
                // host asked for it.
                if (launchMainActivityOnBack) {
                    launchMainActivity();
                }
            }
        });

        mViewCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users are sent to sign-up. Logged-in users need a network connection,
                // otherwise a toast is shown and the cart is not opened.
                if (!PreferencesManager.isLoggedIn(mContext)) {
                    launchSignup();
                } else {
                    if (!BaseUtil.isNetworkAvailable(mContext)) {
                        DordaNorUtil.showNoConnectionToast(mContext);
                        return;
                    }
                    Intent i = new Intent().setClass(mContext, CartActivity.class);
                    mContext.startActivity(i);
                }
            }
        });

        mViewOverflowActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles the menu: a second tap while the menu is visible closes
                // it.
                if (mActionBarExtras.getVisibility() == View.VISIBLE) {
                    hideExtraMenuOptions();
                    return;
                }
                // Login state is checked on every open, so the logout item reflects logins or
                // logouts made after setup.
                if (PreferencesManager.isLoggedIn(mContext)) {
                    mActionBarOverflowLogout.setVisibility(View.VISIBLE);
                } else {
                    mActionBarOverflowLogout.setVisibility(View.GONE);
                }

                // Both views are made visible before the fade, because an alpha animation on a
                // GONE view would not be seen.
                mActionBarExtras.setVisibility(View.VISIBLE);
                mOverFlowActionsScreenCover.setVisibility(View.VISIBLE);
                mActionBarExtras.bringToFront();

                AnimatorSet set = new AnimatorSet();
                // The menu and the cover start at alpha 0 and fade in together over 100 ms;
                // hideExtraMenuOptions runs the reverse.
                ObjectAnimator oa = ObjectAnimator.ofFloat(mActionBarExtras, "alpha", 0.0f, 1.0f).setDuration(100);
                ObjectAnimator oa2 = ObjectAnimator.ofFloat(mOverFlowActionsScreenCover, "alpha", 0.0f, 1.0f).setDuration(100);
                set.playTogether(oa, oa2);
                set.start();
            }
        });

        mOverFlowActionsScreenCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideExtraMenuOptions();
            }
        });

        // Logout clears the stored preferences and turns push off before the screen is finished
        // and MainActivity is started again.
        mActionBarOverflowLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesManager.clearPreferences(mContext);
                GcmUtil.setPushEnabled(false, mContext);
                ((Activity)mContext).finish();
                launchMainActivity();
            }
        });
    }

    /**
     * Every overflow item also closes the menu, so it does not stay open when the user comes back.
     */
    private void bindOverflowActions() {
        mActionBarOverflowAbout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, AboutActivity.class);
                mContext.startActivity(i);
                hideExtraMenuOptions();
            }
        });
        mActionBarOverflowFeedback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI targets email apps only; the address and subject
                // come from string resources.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", mContext.getString(R.string.feedback_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.feedback_subject));
                mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.feedback_dialog_title)));

                hideExtraMenuOptions();
            }
        });
        mActionBarOverflowShare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                String shareText = null;
                String shareTitle = null;

                // The interface is expected to return {message, link, title}; any other length or
                // a null array leaves shareText null and triggers the fallback below.
                if (mGetShareTextInterface != null) {
                    String[] texts = mGetShareTextInterface.getShareText();
                    if (texts != null && texts.length == 3) {
                        if (PreferencesManager.isLoggedIn(mContext)) {
                            User u = UserApiHandler.getUserFromPrefs(mContext);
                            StringBuilder stupid = new StringBuilder(texts[1]);
                            // A link with "/p/" after its first character gets the share hash as a
                            // ref query; other links get it as an /r/ path. With {"Look",
                            // "shop.example/p/12", "Hat"} and hash "ab" the text becomes "Look
                            // shop.example/p/12?ref=ab"; with the link "shop.example/s/5" it
                            // becomes "Look shop.example/s/5/r/ab". Without a hash, both are just
                            // "Look" plus the link.
                            if (stupid.indexOf("/p/") > 0) {
                                if (u.getShareHash() != null && !TextUtils.isEmpty(u.getShareHash())) {
                                    shareText = String.format("%s %s?ref=%s", texts[0], texts[1], u.getShareHash());
                                } else {
                                    shareText = String.format("%s %s", texts[0], texts[1]);
                                }
                            } else {
                                if (u.getShareHash() != null && !TextUtils.isEmpty(u.getShareHash())) {
                                    shareText = String.format("%s %s/r/%s", texts[0], texts[1], u.getShareHash());
                                } else {
                                    shareText = String.format("%s %s", texts[0], texts[1]);
                                }
                            }
                        } else {
                            shareText = String.format("%s %s", texts[0], texts[1]);
                        }
                        // The chooser title joins the localized share word with texts[2], e.g.
                        // "Share Hat".
                        shareTitle = String.format("%s %s", mContext.getString(R.string.share), texts[2]);
                    }
                }

                // Reached when there is no interface, the array was unusable, or the built text is
                // empty.
                if (shareText == null || TextUtils.isEmpty(shareText)) {
                    if (PreferencesManager.isLoggedIn(mContext)) {
                        User u = UserApiHandler.getUserFromPrefs(mContext);
                        StringBuilder stupid = new StringBuilder(mContext.getString(R.string.share_subject));
                        // Keeps the part of share_subject before "dordanor.com" and appends the
                        // user's referral path. The share_subject string must contain
                        // "dordanor.com" for the substring to succeed.
                        shareText = String.format("%s dordanor.com/r/%s", stupid.substring(0, stupid.indexOf("dordanor.com")), u.getShareHash());
                    } else {
                        // Logged-out users share the subject string as it is, with no referral
                        // path.
                        shareText = mContext.getString(R.string.share_subject);
                    }
                }

                // Checking for a default title
                if (shareTitle == null || TextUtils.isEmpty(shareTitle)) {
                    shareTitle = mContext.getString(R.string.share_dialog_title);
                }


                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                mContext.startActivity(Intent.createChooser(intent, shareTitle));

                hideExtraMenuOptions();
            }
        });
        mActionBarOverflowProfile.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The menu is closed first, so it is hidden on all three paths below, including
                // the early returns.
                hideExtraMenuOptions();
                // Logged-out users go to settings with no network check; the profile screen needs
                // a connection.
                if (!PreferencesManager.isLoggedIn(mContext)) {
                    Intent i = new Intent(mContext, ManageSettingsActivity.class);
                    mContext.startActivity(i);
                    return;
                }
                if (!BaseUtil.isNetworkAvailable(mContext)) {
                    DordaNorUtil.showNoConnectionToast(mContext);
                    return;
                }
                Intent i = new Intent(mContext, ProfileActivity.class);
                mContext.startActivity(i);
            }
        });
    }


    /**
     * The views fade from alpha 1 to 0 over 100 ms and become GONE only when the animation ends,
     * so they stay visible while fading out.
     */
    public void hideExtraMenuOptions(){
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator oa = ObjectAnimator.ofFloat(mActionBarExtras, "alpha", 1.0f, 0.0f).setDuration(100);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mOverFlowActionsScreenCover, "alpha", 1.0f, 0.0f).setDuration(100);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                mActionBarExtras.setVisibility(View.GONE);
                mOverFlowActionsScreenCover.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        set.playTogether(oa, oa2);
        set.start();
    }


    public void setAddToCartListener(View.OnClickListener listener) {
        // The null check lets this be called before setup without failing; the listener is then
        // not attached.
        if (mAddToCart != null) {
            mAddToCart.setOnClickListener(listener);
        }
    }

    /**
     * Starts MainActivity with CLEAR_TOP, so an existing instance in the task is reused and the
     * screens above it are removed.
     */
    public void launchMainActivity() {
        Intent i = new Intent().setClass(mContext, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(i);
    }


    /**
     * The "$0" pattern rounds to whole dollars. When the price is not below the sticker price,
     * only the price is shown. The price is stored as the button tag in both branches, which puts
     * setCartTextVisibility into cart mode.
     */
    public void setPrice(Double price, Double stickerPrice) {
        final DecimalFormat df = new DecimalFormat("$0");
        if (price >= stickerPrice) {
            mAddToCart.setTag(price);
            mAddToCartPrice.setText(df.format(price));
            return;
        }
        final ForegroundColorSpan color = new ForegroundColorSpan(mContext.getResources().getColor(R.color.DordaNor_LightGray));
        StrikethroughSpan strikeThrough = new StrikethroughSpan();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String pReal = df.format(price);
        String pOld = df.format(stickerPrice);

        // Worked example: price 19.5 and sticker 30 give "$20  $30". pReal has length 3, so both
        // spans cover positions 5 to 8, the old price only; the two spaces come from the +2.
        sb.append(pReal).append("  ");
        sb.append(pOld);
        // Strike through and grey out the old sticker price that follows the real price
        sb.setSpan(strikeThrough, pReal.length() + 2, pOld.length() + pReal.length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(color, pReal.length() + 2, pOld.length() + pReal.length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mAddToCart.setTag(price);
        mAddToCartPrice.setText(sb);
        return;
    }


    public void hideAddToCart() {
        mAddToCart.setVisibility(View.GONE);
    }


    /**
     * Has no effect for logged-out users. Otherwise it shows the text view instead of the cart
     * content and records in the tag which wait-list action the next tap means.
     */
    public void showWaitListOption(Boolean inWaitList) {
        if (PreferencesManager.isLoggedIn(mContext)) {
            mLoggedInAddToCartContent.setVisibility(View.GONE);
            mLoggedOutAddToCartText.setVisibility(View.VISIBLE);
            if (!inWaitList) {
                mAddToCart.setTag("wait_list_button");
                mLoggedOutAddToCartText.setText(mContext.getString(R.string.add_to_waitlist));
            } else {
                mAddToCart.setTag("remove_wait_list_button");
                mLoggedOutAddToCartText.setText(mContext.getString(R.string.in_waitlist));
            }
        }
    }


    /**
     * Undoes showWaitListOption's view switch; the tag is left as it is.
     */
    public void showAddToCartOption() {
        mLoggedInAddToCartContent.setVisibility(View.VISIBLE);
        mLoggedOutAddToCartText.setVisibility(View.GONE);
    }


    /**
     * The button switches to the "in wait list" state at once, before the background call
     * finishes.
     */
    public void addToWaitList(Long localSaleId) {
        mAddToCart.setTag("remove_wait_list_button");
        mLoggedOutAddToCartText.setText(mContext.getString(R.string.in_waitlist));
        // The task runs off the UI thread and its result does not feed back into the button.
        new AddToWaitListTask(mContext).execute(localSaleId);
    }


    /**
     * Mirrors addToWaitList: the button returns to the add state at once, then the removal runs in
     * the background.
     */
    public void removeFromWaitlist(Long localSaleId) {
        mAddToCart.setTag("wait_list_button");
        mLoggedOutAddToCartText.setText(mContext.getString(R.string.add_to_waitlist));
        new RemoveFromWaitListTask(mContext).execute(localSaleId);
    }


    /**
     * Each bringToFront call moves a view to the top of its own parent, so the menu extras, raised
     * last, end up above the left and right bars.
     */
    public void bringNavToTop() {
        mContainer.bringToFront();
        mRightBar.bringToFront();
        mLeftBar.bringToFront();
        mActionBarExtras.bringToFront();
    }

    /**
     * The two dividers are hidden together with the spinner holder; showFeatureSpinner restores
     * all three.
     */
    public void hideFeatureSpinner() {
        this.mFeatureAllProductSpinnerHolder.setVisibility(View.GONE);
        this.mActionBarUpDivider1.setVisibility(View.GONE);
        this.mActionBarUpDivider2.setVisibility(View.GONE);
    }

    public void showFeatureSpinner() {
        this.mFeatureAllProductSpinnerHolder.setVisibility(View.VISIBLE);
        this.mActionBarUpDivider1.setVisibility(View.VISIBLE);
        this.mActionBarUpDivider2.setVisibility(View.VISIBLE);
    }

    /**
     * CLEAR_TOP reuses a sign-up screen already in the task instead of stacking another one.
     */
    public void launchSignup() {
        Intent i = new Intent(mContext, SignupLoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(i);
    }

    /**
     * Takes one local sale id. It resolves the server id from the local database, calls the
     * wait-list API, then records the sale locally. Any exception is caught and dropped, so the
     * button text set beforehand stays as it is.
     */
    class AddToWaitListTask extends AsyncTask<Long, Void, Void> {
        private Context mContext;

        AddToWaitListTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Long... longs) {
            try {
                final DordaNorDB gsdb = new DordaNorDB(mContext);
                final Long localSaleId = longs[0];
                // The API works with server ids, so the local id from the screen is converted
                // first.
                final Long serverSaleId = gsdb.getServerSaleByLocalId(localSaleId);
                // The API call comes before the local insert, so if it throws, the local database
                // is not changed.
                WaitListApiHandler.addToWaitList(serverSaleId, mContext);
                // Add to local database as well
                gsdb.addToWaitList(serverSaleId);
            } catch (Exception e) { }
            return null;
        }
    }

    /**
     * Mirror of AddToWaitListTask for removal: local id to server id, API call, then the local
     * delete, with all exceptions dropped.
     */
    class RemoveFromWaitListTask extends AsyncTask<Long, Void, Void> {
        private Context mContext;

        RemoveFromWaitListTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Long... longs) {
            try {
                final DordaNorDB gsdb = new DordaNorDB(mContext);
                final Long localSaleId = longs[0];
                final Long serverSaleId = gsdb.getServerSaleByLocalId(localSaleId);
                // As with adding, a failing API call skips the local delete, so the local wait
                // list changes only after the server call returns.
                WaitListApiHandler.removeFromWaitList(serverSaleId, mContext);
                // Remove from local database as well
                gsdb.removeFromWaitList(serverSaleId);
            } catch (Exception e) { }
            return null;
        }
    }

}
