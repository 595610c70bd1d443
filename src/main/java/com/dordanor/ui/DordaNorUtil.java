/*
 * Holds static helpers shared by screens. It validates email text, turns an end time into a
 * whole-days-left count and a localized label, maps a section name and colour code to a drawable
 * icon, builds the checkout-confirmation row for one cart item, and shows a centred no-connection
 * toast. getDaysLeftString depends on getDaysLeft, and getResourceIdForSectionName takes one of
 * the four icon constants.
 */
package com.dordanor.ui;

import android.content.Context;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordanor.R;
import com.dordanor.beans.CartItem;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;

import java.util.Date;

import uk.co.senab.bitmapcache.CacheableImageView;

public class DordaNorUtil {
    /**
     * Colour codes for getResourceIdForSectionName; any value other than 1, 2 or 3, including
     * WHITE_ICON, selects the white variant.
     */
    public static int BLACK_ICON = 1;
    public static int GRAY_ICON = 2;
    public static int ORANGE_ICON = 3;
    public static int WHITE_ICON = 4;

    /**
     * A null target is rejected up front; otherwise the whole sequence, not just part of it, must
     * match Android's built-in email pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if(target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Picks the label from getDaysLeft's count: 1 gives the singular day_left text, 2 or more the
     * plural days_left text, 0 the last_day text, and -1 an empty string.
     */
    public static String getDaysLeftString(Date endTime, Context context){
        Integer days = getDaysLeft(endTime);
        if(days >= 1) {
            if(days == 1) return String.format("%s %s", days.toString(), context.getString(R.string.day_left));
            else return String.format("%s %s", days.toString(), context.getString(R.string.days_left));
        }
        else if(days.equals(0)) return context.getString(R.string.last_day);
        else return "";
    }

    /**
     * Counts whole days from now until endTime, returning -1 once endTime has passed. endTime must
     * be non-null.
     */
    public static Integer getDaysLeft(Date endTime){
        Date now = new Date();
        Long diff = endTime.getTime() - now.getTime();
        // A negative difference returns -1; otherwise milliseconds are divided by 86,400,000 and
        // floored, so 36 hours left gives 1 and 20 hours left gives 0, which shows as the last
        // day.
        if(diff < 0)
            return -1;
        else return (int)Math.floor(diff / (1000 * 60 * 60 * 24F));
    }

    /**
     * Tests the lowercased name for substrings in a fixed order, and the first match wins. For
     * example, "Share this app" contains both "share" and "app" but gets the share icon, because
     * share is tested first. Within a section, black and orange map to plain icon drawables while
     * gray and white map to clickable_ drawables.
     */
    public static int getResourceIdForSectionName(String sectionName, int iconType) {
        // Every branch below overwrites this default, so it only documents the fallback icon.
        int resourceId = R.drawable.icon_others_black;

        // A null name gets the same "others" icons as a name that matches no keyword.
        if(sectionName == null) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_others_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_others_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_others_orange;
            else resourceId = R.drawable.clickable_icon_others_white;

        } else if(sectionName.toLowerCase().contains("design")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_design_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_design_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_design_orange;
            else resourceId = R.drawable.clickable_icon_design_white;

        } else if(sectionName.toLowerCase().contains("why") || sectionName.toLowerCase().contains("wwli")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_why_we_love_it_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_why_we_love_it_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_why_we_love_it_orange;
            else resourceId = R.drawable.clickable_icon_why_we_love_it_white;

        } else if(sectionName.toLowerCase().contains("share")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_share_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_share_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_share_orange;
            else resourceId = R.drawable.clickable_icon_share_white;

        } else if(sectionName.toLowerCase().contains("top")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_go_to_top_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_go_to_top_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_go_to_top_orange;
            else resourceId = R.drawable.clickable_icon_go_to_top_white;

        } else if(sectionName.toLowerCase().contains("box") || sectionName.toLowerCase().contains("itb")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_in_the_box_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_in_the_box_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_in_the_box_orange;
            else resourceId = R.drawable.clickable_icon_in_the_box_white;

        } else if(sectionName.toLowerCase().contains("app") || sectionName.toLowerCase().contains("soft")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icons_app_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_app_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icons_app_orange;
            else resourceId = R.drawable.clickable_icon_app_white;

        }else if(sectionName.toLowerCase().contains("blog")) {
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icons_blog_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_blog_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icons_blog_orange;
            else resourceId = R.drawable.clickable_icon_blog_white;

        } else {
            // Reached when no keyword matches.
            if(iconType == BLACK_ICON)
                resourceId = R.drawable.icon_others_black;
            else if(iconType == GRAY_ICON)
                resourceId = R.drawable.clickable_icon_others_gray;
            else if(iconType == ORANGE_ICON)
                resourceId = R.drawable.icon_others_orange;
            else resourceId = R.drawable.clickable_icon_others_white;
        }

        return resourceId;
    }

    /**
     * Inflates one confirmation row for a cart item and returns it without attaching it to a
     * parent.
     */
    public static View expandCheckoutConfirmItem(CartItem ci, DrawableManager drawableManager, LayoutInflater inflater, Context context){
        View v = inflater.inflate(R.layout.component_checkout_conf_cart_item, null);
        // The row's tag holds the CartItem, so code handling the row can reach the item behind it.
        v.setTag(ci);
        CacheableImageView cartPic = (CacheableImageView) v.findViewById(R.id.cart_item_image);
        TextView cartItemName = (TextView) v.findViewById(R.id.cart_item_name);
        TextView cartItemQuantity = (TextView) v.findViewById(R.id.cart_item_quantity);
        TextView cartItemTotal = (TextView) v.findViewById(R.id.cart_item_total);
        // Hands the item's photo URL, the target image view and the bg_white drawable to
        // drawableManager instead of setting the image here.
        drawableManager.queue(new UIDrawableToLoad(ci.getPhotoUrl(), cartPic, R.drawable.bg_white), context);
        cartItemName.setText(ci.getName());
        cartItemQuantity.setText(ci.getQuantity().toString());
        // Shows the currency symbol followed by the item's total price, while the tag below holds
        // the unit price as a Double.
        cartItemTotal.setText(context.getString(R.string.dollar_symbol) + ci.getTotalPrice());
        cartItemTotal.setTag(Double.valueOf(ci.getPrice().doubleValue()));
        return v;
    }

    /**
     * Shows the long-duration no-connection message centred on screen, with no offset.
     */
    public static void showNoConnectionToast(Context mContext) {
        Toast t = Toast.makeText(mContext, mContext.getString(R.string.make_sure_your_are_connected), Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

}
