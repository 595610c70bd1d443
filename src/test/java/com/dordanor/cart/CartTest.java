/*
 * Tests the cart flow against the local server. On a sale's story screen they cover the floating
 * bar: price, the add-to-cart modal, the wait list, and the cart and profile links. On the cart
 * screen they cover quantity changes, swipe to remove and undo, reservation expiry and the start
 * of checkout. Before each test, sales are synced into the local database, where story looks up a
 * sale's local id by its identifier. Outcomes are checked on screen and against the server's cart,
 * inventory and request log, and until is used wherever the screens depend on looper time.
 */
package com.dordanor.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.R;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleOption;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.data.SyncSales;
import com.dordanor.data.api.CartApiHandler;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.data.api.LoginApiHandler;
import com.dordanor.data.api.SalesApiHandler;
import com.dordanor.data.api.WaitListApiHandler;
import com.dordanor.ui.activities.CartActivity;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.ProfileActivity;
import com.dordanor.ui.activities.SignupLoginActivity;
import com.dordanor.ui.activities.checkout.CheckoutCompleteOrderActivity;
import com.google.android.gms.wallet.WalletStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Issue 6: the floating bar's add to cart and wait list on a sale's story, and the cart screen. */
public class CartTest extends AppTestBase {

    @Before
    public void catalogue() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // listeners get the selected view
        // Resets WalletStandIn's shared state so every test starts from the same point.
        WalletStandIn.reset();
        // Fills the local database with the server's sales, which story needs in order to find
        // sale ids.
        SyncSales.syncAll("medium", context());
    }

    @After
    public void spinners() {
        // Cleared so that real spinner selection does not carry over into other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void ann() throws Exception {
        // Logs in a user the tests never sign up, so the server must already know it; tests that
        // add to the cart call this first.
        LoginApiHandler.login("ann@example.com", "secret1", context());
    }

    private ProductStoryPagerActivity story(String identifier) {
        // The story screen takes the local row id in the sale._id extra.
        long id = new DordaNorDB(context()).getLocalSaleIdByIdentifier(identifier);
        return open(ProductStoryPagerActivity.class, new Intent(context(), ProductStoryPagerActivity.class).putExtra("sale._id", id));
    }

    private static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns. The waits use
        // peekNextStartedActivity so that next can still read the intent afterwards.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int serverQty(long optionId) {
        // Reads the cart back from the server; an option that is not in the cart gives 0.
        for (CartItem ci : CartApiHandler.getCart(context()).getResult().getItems()) {
            if (ci.getProductOptionId() == optionId) {
                return ci.getQuantity();
            }
        }
        return 0;
    }

    private ViewGroup rows(Activity a) {
        return (ViewGroup) a.findViewById(R.id.cart_list_linear);
    }

    private View row(Activity a, long optionId) {
        for (int i = 0; i < rows(a).getChildCount(); i++) {
            // Rows carry their CartItem as tag. The first row with the option is returned, and
            // null means no row has it.
            if (((CartItem) rows(a).getChildAt(i).getTag()).getProductOptionId() == optionId) {
                return rows(a).getChildAt(i);
            }
        }
        return null;
    }

    /** A quick leftward swipe starting over the item's name. */
    private static void fling(View row) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Four events 10 ms apart at x 100, 40, -20 and -80, all at y 10: 180 pixels leftward
            // in 30 ms.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100 - i * 60, 10, 0));
        }
    }

    /** Waits for the sale's price on the bar, taps add to cart and waits for the modal. */
    private void openModal(Activity a, String price) throws Exception {
        // The price on the bar shows the sale has loaded before the button is tapped.
        until(() -> text(a, R.id.add_to_cart_words).startsWith(price));
        a.findViewById(R.id.add_to_cart_btn).performClick();
        until(() -> a.findViewById(R.id.add_to_cart_modal).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addToCartOnAStoryAddsTheChosenOptionAndQuantity() throws Exception {
        ann();
        ProductStoryPagerActivity a = story("walnut-desk-lamp");
        openModal(a, "$79");
        ((Spinner) a.findViewById(R.id.add_to_cart_modal_item_option)).setSelection(1);
        // Option 1 raises the unit price from $79 to $109.
        until(() -> text(a, R.id.add_to_cart_modal_item_price).equals("$109"));
        ((Spinner) a.findViewById(R.id.add_to_cart_modal_quantity)).setSelection(2);
        // Quantity position 2 doubles it: 2 × $109 = $218.
        until(() -> text(a, R.id.add_to_cart_modal_item_price).equals("$218"));
        a.findViewById(R.id.add_to_cart_modal_add_to_cart_btn).performClick();
        // The pill shows the item count once the server has accepted the add.
        until(() -> text(a, R.id.cart_count_pill).equals("2")
                && a.findViewById(R.id.cart_count_pill).getVisibility() == View.VISIBLE);
        assertEquals(2, serverQty(9002));
        // The server's stock has the two reserved lamps taken off, leaving 4.
        assertEquals(4, server.inventory(9002));
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_to_cart_suggested).getVisibility());
        // the reservation the countdown runs from (15 minutes from the add) is kept with the cart
        Cart c = CartApiHandler.getCart(context()).getResult();
        assertEquals(15, (int) c.getReservedTime());
        // The expiration start is saved in seconds: the cart's time in milliseconds divided by
        // 1000 must equal the stored value.
        assertEquals(c.getExpirationStart().getTime() / 1000, context()
                .getSharedPreferences("dordanor_cart_data", 0).getLong("expiration_start_sec", 0));
    }

    @Test
    public void aReusedOptionRowShowsAnOptionWithoutAnOptionNameAsPlainText() throws Exception {
        ann();
        ProductStoryPagerActivity a = story("walnut-desk-lamp");
        until(() -> text(a, R.id.add_to_cart_words).startsWith("$79"));
        Sale s = SalesApiHandler.getSaleByIdentifier("walnut-desk-lamp", context()).getResult();
        SaleOption o = s.getOptions().get(1); // "Large" comes again without its option name
        // Rebuilding the option with a null option name and saving the sale locally changes what
        // the modal will list.
        s.getOptions().set(1, new SaleOption(o.getId(), o.getName(), o.getPhotoUrl(), o.getPrice(), o.getInventory(),
                null, o.getOptionType(), o.getStickerPrice()));
        new DordaNorDB(context()).insertOrUpdateSale(s);
        // Opened after the change, the modal reads the altered option.
        openModal(a, "$79");
        Spinner options = (Spinner) a.findViewById(R.id.add_to_cart_modal_item_option);
        SpinnerAdapter adapter = options.getAdapter();
        assertNull(((SaleOption) adapter.getItem(1)).getOptionName());
        View row = adapter.getDropDownView(0, null, options); // "Small", with its option name
        row = adapter.getDropDownView(1, row, options); // the list hands that row back for the next option
        // The reused row must drop the two-part layout: the plain text shows, and the second text
        // and sub-text are hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.spinner_text).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.spinner_text2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.spinner_sub_text).getVisibility());
    }

    @Test
    public void addingMoreThanIsLeftSaysNoneLeftAndKeepsTheCart() throws Exception {
        signUp("other@example.com", "secret12");
        CartApiHandler.addToCart(9004L, 2, context()); // 1 apron left
        ann();
        ProductStoryPagerActivity a = story("linen-apron");
        openModal(a, "$32");
        ((Spinner) a.findViewById(R.id.add_to_cart_modal_quantity)).setSelection(2);
        // Asks for 2 when only 1 is left: $64 = 2 × $32.
        until(() -> text(a, R.id.add_to_cart_modal_item_price).equals("$64"));
        a.findViewById(R.id.add_to_cart_modal_add_to_cart_btn).performClick();
        until(() -> a.getString(R.string.no_more_left).equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was reserved: the cart holds none, one apron is still in stock, and the pill
        // stays hidden.
        assertEquals(0, serverQty(9004));
        assertEquals(1, server.inventory(9004));
        assertEquals(View.GONE, a.findViewById(R.id.cart_count_pill).getVisibility());
    }

    @Test
    public void theBarOpensTheCartAndTheProfileAndGoesUp() throws Exception {
        ann();
        ProductStoryPagerActivity a = story("walnut-desk-lamp");
        until(() -> text(a, R.id.add_to_cart_words).startsWith("$79"));
        a.findViewById(R.id.view_cart_btn).performClick();
        // The cart button starts the cart screen.
        assertEquals(CartActivity.class.getName(), next(a));
        a.findViewById(R.id.clickable_extra_options_btn).performClick();
        // The extra-options button opens the overflow with log-out and profile entries.
        assertEquals(View.VISIBLE, a.findViewById(R.id.action_bar_menu_extra_options).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.action_bar_overflow_logout).getVisibility());
        assertEquals(a.getString(R.string.profile_text), text(a, R.id.action_bar_overflow_profile));
        a.findViewById(R.id.action_bar_overflow_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), next(a));
        until(() -> a.findViewById(R.id.action_bar_menu_extra_options).getVisibility() == View.GONE);
        a.findViewById(R.id.up_btn).performClick();
        // Up finishes the story screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void loggedOutAddToCartLeadsToSignUp() throws Exception {
        ProductStoryPagerActivity a = story("walnut-desk-lamp");
        until(() -> text(a, R.id.add_to_cart_words).startsWith("$79"));
        a.findViewById(R.id.add_to_cart_btn).performClick();
        // When logged out, add to cart sends the user to sign up instead of opening the modal.
        assertEquals(SignupLoginActivity.class.getName(), next(a));
    }

    @Test
    public void waitListOnASoldOutSaleTogglesAndSurvivesAReload() throws Exception {
        ann();
        // The two labels the button's text switches between.
        String join = context().getString(R.string.add_to_waitlist), in = context().getString(R.string.in_waitlist);
        ProductStoryPagerActivity a = story("copper-kettle");
        until(() -> text(a, R.id.logged_out_add_to_cart_text).equals(join));
        a.findViewById(R.id.add_to_cart_btn).performClick();
        // The label changes as soon as the button is tapped, before the server has the entry; the
        // next wait checks the server.
        assertEquals(in, text(a, R.id.logged_out_add_to_cart_text));
        until(() -> WaitListApiHandler.getWaitList(context()).getResult().size() == 1);
        // A fresh story screen reads the state back, showing that it survives a reload.
        ProductStoryPagerActivity b = story("copper-kettle");
        until(() -> text(b, R.id.logged_out_add_to_cart_text).equals(in));
        b.findViewById(R.id.add_to_cart_btn).performClick();
        until(() -> WaitListApiHandler.getWaitList(context()).getResult().isEmpty());
        ProductStoryPagerActivity c = story("copper-kettle");
        until(() -> text(c, R.id.logged_out_add_to_cart_text).equals(join));
    }

    @Test
    public void cartListsItemsChangesQuantitySwipesAwayAndUndoes() throws Exception {
        ann();
        CartApiHandler.addToCart(9003L, 1, context()); // mugs $48
        CartApiHandler.addToCart(9008L, 2, context()); // honey 2 x $14
        // Opened with a null intent.
        CartActivity a = open(CartActivity.class, null);
        until(() -> rows(a).getChildCount() == 2);
        // The honey row totals 2 × $14 = $28; the subtotal is $48 + $28 = $76, with free shipping.
        assertEquals("$28", ((TextView) row(a, 9008).findViewById(R.id.cart_item_total)).getText().toString());
        assertEquals("$76", text(a, R.id.display_subtotal));
        assertEquals(a.getString(R.string.free), text(a, R.id.display_shipping));
        assertEquals("$76", text(a, R.id.display_grand_total));

        ((Spinner) row(a, 9008).findViewById(R.id.cart_item_quantity)).setSelection(1);
        // Position 1 sets the honey to 1 jar: $48 + $14 = $62.
        until(() -> text(a, R.id.display_subtotal).equals("$62"));
        assertEquals(1, serverQty(9008));

        // The swipe replaces the row with an undo row and removes the item on the server.
        fling(row(a, 9008));
        until(() -> a.findViewById(R.id.undo_btn) != null);
        // the clock stands while the removal goes to the server, so the undo row's countdown waits for its update
        waitFor(() -> text(a, R.id.display_subtotal).equals("$48"));
        assertNotNull(a.findViewById(R.id.undo_btn));
        assertEquals(0, serverQty(9008));
        a.findViewById(R.id.undo_btn).performClick(); // puts back the changed quantity
        until(() -> row(a, 9008) != null && row(a, 9008).findViewById(R.id.cart_item_name) != null
                && text(a, R.id.display_subtotal).equals("$62"));
        assertEquals(1, serverQty(9008));
        assertEquals(1, ((Spinner) row(a, 9008).findViewById(R.id.cart_item_quantity)).getSelectedItemPosition());

        fling(row(a, 9008));
        until(() -> rows(a).getChildCount() == 1 && row(a, 9003) != null); // the countdown takes the undo row away
        assertEquals(0, serverQty(9008));
    }

    @Test
    public void anExpiredReservationEmptiesTheCartUntilItemsComeAgain() throws Exception {
        ann();
        CartApiHandler.addToCart(9003L, 1, context());
        CartActivity a = open(CartActivity.class, null);
        until(() -> rows(a).getChildCount() == 1);
        // Moves the server's clock 16 minutes on, past the 15-minute reservation seen in the
        // add-to-cart test, so the server drops the mug.
        server.advanceClock(16 * 60000L);
        // Asks the cart helper to reload from the server.
        a.getCartHelper().getCart();
        until(() -> a.findViewById(R.id.empty_state_text).getVisibility() == View.VISIBLE && rows(a).getChildCount() == 0);
        // The released mug is back in the server's stock, which now reads 20.
        assertEquals(20, server.inventory(9003));
        a.findViewById(R.id.button_checkout).performClick(); // an empty cart only flashes its state
        // Three seconds of looper time let any delayed step run before checking that no screen was
        // started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(a).getNextStartedActivity());

        // Adding again and reloading brings the row back and hides the empty state.
        CartApiHandler.addToCart(9003L, 1, context());
        a.getCartHelper().getCart();
        until(() -> rows(a).getChildCount() == 1);
        assertEquals(View.GONE, a.findViewById(R.id.empty_state_text).getVisibility());
        a.findViewById(R.id.button_checkout).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(CheckoutCompleteOrderActivity.class.getName(), next(a));
    }

    @Test
    public void beginCheckoutCreatesAPendingOrderAndOpensTheCheckoutScreen() throws Exception {
        ann();
        CartApiHandler.addToCart(9003L, 2, context());
        CartActivity a = open(CartActivity.class, null);
        until(() -> rows(a).getChildCount() == 1);
        a.findViewById(R.id.button_checkout).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(CheckoutCompleteOrderActivity.class.getName(), next(a));
        // The request log shows the checkout start call reached the server.
        assertTrue(server.requests().contains("POST /v0/checkout/start"));
        // The pending order's cart holds one line: option 9003, quantity 2.
        Cart pending = CheckoutApiHandler.getCheckoutDetails(context()).getResult().getCheckoutCart();
        assertEquals(9003L, (long) pending.getItems().get(0).getProductOptionId());
        assertEquals(2, (int) pending.getItems().get(0).getQuantity());
    }
}
