package com.dordanor.checkout;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.R;
import com.dordanor.beans.Address;
import com.dordanor.beans.Country;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.stripe.StripeTokenRequest;
import com.dordanor.data.SyncSales;
import com.dordanor.data.api.AddressApiHandler;
import com.dordanor.data.api.CartApiHandler;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.stripe.StripeTokenHandler;
import com.dordanor.ui.activities.checkout.CheckoutCompleteOrderActivity;
import com.dordanor.ui.activities.checkout.CheckoutNewAddressActivity;
import com.dordanor.ui.activities.checkout.CheckoutNewBillingActivity;
import com.dordanor.ui.activities.checkout.CheckoutSelectBillingActivity;
import com.dordanor.ui.activities.checkout.CheckoutThanksActivity;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.WalletStandIn;
import com.stripe.Stripe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout by card (issue 7) and with Google Wallet (issue 8), from the confirm screen the cart opens. */
public class CheckoutTest extends AppTestBase {

    private Activity front;

    /** A signed-in user with the catalogue synced and 1 x "Set of 4" ($48) in a checkout begun on the server. */
    @Before
    public void cartInCheckout() throws Exception {
        Stripe.overrideApiBase(server.baseUrl());
        WalletStandIn.reset();
        signUp("buyer@example.com", "secret1");
        SyncSales.syncAll("medium", context());
        CartApiHandler.addToCart(9003L, 1, context());
        CheckoutApiHandler.startCheckout(context());
    }

    @Test
    public void newAddressIsSavedThenACardIsAskedFor() throws Exception {
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        Activity choose = next();
        // The address list behind the form loads while the user types.
        long typed = System.currentTimeMillis() + 500;
        until(() -> server.requests().contains("GET /v0/checkout/address") && System.currentTimeMillis() > typed);
        Activity form = next();
        fillAddress(form, "Ann", "Lee", "IL");
        form.findViewById(R.id.button_save_address).performClick();
        back(form, choose);
        back(choose, order);
        assertEquals(CheckoutSelectBillingActivity.class, next().getClass());
        assertEquals("1 Main St", AddressApiHandler.getAddresses(context()).getResult().get(0).getAddress());
    }

    @Test
    public void emptyRequiredAddressFieldIsFlaggedAndNothingSaved() throws Exception {
        Activity form = opened(CheckoutNewAddressActivity.class, new Intent());
        fillAddress(form, "Ann", "", "IL");
        form.findViewById(R.id.button_save_address).performClick();
        assertEquals("Please enter a last name", ((EditText) form.findViewById(R.id.last_name)).getError().toString());
        assertFalse(form.isFinishing());
        assertTrue(AddressApiHandler.getAddresses(context()).getResult().isEmpty());
    }

    @Test
    public void declinedCardShowsTheCardError() throws Exception {
        Activity form = opened(CheckoutNewBillingActivity.class, new Intent());
        fillCard(form);
        form.findViewById(R.id.button_save_credit_card).performClick();
        until(() -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void acceptedCardIsSavedAndShownOnTheConfirmScreen() throws Exception {
        saveAddress(1L);
        server.setStripeAccepts(true);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        Activity choose = next();
        Activity form = next();
        fillCard(form);
        form.findViewById(R.id.button_save_credit_card).performClick();
        back(form, choose);
        back(choose, order);
        until(() -> text(order, R.id.card_number).endsWith("4242"));
        assertEquals("Ann Lee", text(order, R.id.name_on_card));
    }

    @Test
    public void confirmScreenTotalsPromoAndPlacedOrder() throws Exception {
        saveAddressAndCard(1L);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) == 2);
        assertEquals("1 Main St", text(order, R.id.address));
        // $48 + $3.00 IL tax (6.25%); Standard shipping is free from $25.
        until(() -> "$51.00".equals(text(order, R.id.complete_order_total_price)));
        assertEquals("FREE", text(order, R.id.complete_order_shipping_price));
        order.findViewById(R.id.show_order_details_btn).performClick();
        assertEquals(1, ((ViewGroup) order.findViewById(R.id.order_item_details_holder)).getChildCount());
        ((EditText) order.findViewById(R.id.promo_code_entry)).setText("SAVE10");
        order.findViewById(R.id.promo_code_apply_btn).performClick();
        until(() -> "(SAVE10)".equals("(" + text(order, R.id.promo_code_description) + ")"));
        assertEquals("$45.90", text(order, R.id.complete_order_total_price));
        order.findViewById(R.id.complete_checkout).performClick();
        assertEquals(CheckoutThanksActivity.class, next().getClass());
        assertTrue(CartApiHandler.getCart(context()).getResult().getItems().isEmpty());
    }

    @Test
    public void thanksScreenShowsTheOrderAndItsItems() throws Exception {
        saveAddressAndCard(1L);
        PendingOrder po = CheckoutApiHandler.getCheckoutDetails(context()).getResult();
        String id = CheckoutApiHandler.completeCheckout(po.getCheckoutCart(), po.getShippingOptions().get(0).getId(),
                false, null, context()).getResult().getDisplayOrderId();
        Activity thanks = opened(CheckoutThanksActivity.class, new Intent());
        assertTrue(text(thanks, R.id.checkout_thanks_order_summary_text).contains("#" + id + "."));
        until(() -> ((ViewGroup) thanks.findViewById(R.id.checkout_thanks_order_item_list)).getChildCount() == 1);
        assertEquals("$51", text(thanks, R.id.checkout_thanks_order_total_text).replace(".00", ""));
    }

    @Test
    public void internationalAddressGetsInternationalShipping() throws Exception {
        saveAddressAndCard(2L);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) > 0);
        until(() -> "$15".equals(text(order, R.id.complete_order_shipping_price)));
        assertEquals("Canada", text(order, R.id.country));
        assertEquals("$63", text(order, R.id.complete_order_total_price));
    }

    @Test
    public void unknownPromoCodeShowsTheServerMessage() throws Exception {
        saveAddressAndCard(1L);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) == 2);
        ((EditText) order.findViewById(R.id.promo_code_entry)).setText("NOSUCH");
        order.findViewById(R.id.promo_code_apply_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("code"));
        assertEquals("$51.00", text(order, R.id.complete_order_total_price));
    }

    @Test
    public void withoutAWalletTheWalletTileShowsTheWalletError() throws Exception {
        Activity choose = opened(CheckoutSelectBillingActivity.class, new Intent().putExtra("started_for_result", true));
        walletTile(choose).performClick();
        until(() -> "Google Wallet is unavailable right now.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(choose.isFinishing());
    }

    @Test
    public void walletChosenChangedAndPaidOnTheConfirmScreen() throws Exception {
        saveAddressAndCard(1L);
        giveWallet("Bo Diaz", "9 Elm St");
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) == 2);
        order.findViewById(R.id.checkout_confirm_edit_billing).performClick();
        Activity choose = next();
        until(() -> walletTile(choose) != null);
        walletTile(choose).performClick();
        back(choose, order);
        until(() -> "9 Elm St".equals(text(order, R.id.address)));
        assertEquals("Visa xxx-1111", text(order, R.id.card_number));
        assertEquals("bo@example.com", text(order, R.id.expiration));
        giveWallet("Bo Diaz", "7 Oak Ave");
        order.findViewById(R.id.checkout_confirm_edit_shipping).performClick();
        until(() -> "7 Oak Ave".equals(text(order, R.id.address)) && shippingOptions(order) == 2);
        server.setStripeAccepts(true);
        order.findViewById(R.id.complete_checkout).performClick();
        assertEquals(CheckoutThanksActivity.class, next().getClass());
        String paid = WalletStandIn.fullWalletRequests.get(0).getGoogleTransactionId();
        assertEquals("51.00", WalletStandIn.fullWalletRequests.get(0).getCart().getTotalPrice());
        // The wallet is told of the order it paid.
        assertEquals(paid, WalletStandIn.notified.get(0).getGoogleTransactionId());
        assertTrue(CartApiHandler.getCart(context()).getResult().getItems().isEmpty());
    }

    private void giveWallet(String name, String street) {
        com.google.android.gms.wallet.Address a = new com.google.android.gms.wallet.Address(name, street, null, null,
                "Springfield", "IL", "62701", "US");
        WalletStandIn.giveWallet("bo@example.com", "Visa xxx-1111", a, a, new ProxyCard("4111 1111 1111 1111", "123", 12, 2040));
    }

    private void saveAddress(long countryId) {
        AddressApiHandler.saveAddress(new Address("Ann", "Lee", "1 Main St", "", null, "Springfield",
                countryId == 1 ? "IL" : "ON", "62701", new Country(countryId)), context());
    }

    private void saveAddressAndCard(long countryId) {
        saveAddress(countryId);
        server.setStripeAccepts(true);
        StripeTokenHandler.create(new StripeTokenRequest("4242424242424242", 12, 2040, "123", "Ann Lee", "1 Main St",
                "", "Springfield", "62701", "IL", AddressApiHandler.getValidCountries(context()).getResult().get(0)),
                AddressApiHandler.getAddresses(context()).getResult().get(0), true, context());
        server.setStripeAccepts(false);
    }

    private void fillAddress(Activity form, String first, String last, String state) throws Exception {
        set(form, R.id.first_name, first);
        set(form, R.id.last_name, last);
        set(form, R.id.address, "1 Main St");
        set(form, R.id.city, "Springfield");
        set(form, R.id.state_region, state);
        set(form, R.id.zip_code, "62701");
        until(() -> ((Spinner) form.findViewById(R.id.country)).getSelectedItem() != null);
    }

    private void fillCard(Activity form) throws Exception {
        set(form, R.id.name_on_card, "Ann Lee");
        set(form, R.id.card_number, "4242 4242 4242 4242");
        set(form, R.id.cvc, "123");
        set(form, R.id.address, "1 Main St");
        set(form, R.id.state_region, "IL");
        set(form, R.id.zip_code, "62701");
        until(() -> ((Spinner) form.findViewById(R.id.country)).getSelectedItem() != null);
    }

    private static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shippingOptions(Activity order) {
        Spinner s = order.findViewById(R.id.shipping_methods);
        return s.getAdapter() == null ? -1 : s.getAdapter().getCount();
    }

    private static android.view.View walletTile(Activity choose) {
        ViewGroup rows = choose.findViewById(R.id.checkout_select_billing_container);
        return rows.getChildCount() == 0 ? null : ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
    }

    /** Opens the activity through AppTestBase as the one in front. */
    private <T extends Activity> T opened(Class<T> c, Intent i) throws Exception {
        T a = open(c, i);
        front = a;
        until(() -> true);
        return a;
    }

    /** Opens the activity the app started last, as Android would: the one in front stops. */
    @SuppressWarnings("unchecked")
    private Activity next() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedActivity() != null);
        Intent i = app.getNextStartedActivity();
        controller(front).pause().stop();
        return opened((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
    }

    /** Waits for child to finish, then hands its result to parent, which comes back to the front. */
    private void back(Activity child, Activity parent) throws Exception {
        until(child::isFinishing);
        controller(child).pause().stop().destroy();
        controller(parent).restart();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller(parent).resume();
        front = parent;
        until(() -> true);
    }
}
