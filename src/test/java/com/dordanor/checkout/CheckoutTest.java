/*
 * Drives the checkout screens end to end under Robolectric against the test server from
 * AppTestBase: saving an address and a card, the confirm screen's totals and promo codes, placing
 * the order, the thanks screen, server refusals and paying with the wallet. Each test starts from
 * the @Before state, then opens screens with opened(). next() follows the activity the app
 * started, and back() returns a finished child's result to its parent, so the tests step through
 * the screens in the same order a user would. The field front records which activity is on top, so
 * next() can stop it before the new one shows.
 */
package com.dordanor.checkout;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.R;
import com.dordanor.beans.Address;
import com.dordanor.beans.Country;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.PromoCode;
import com.dordanor.beans.ShippingOption;
import com.dordanor.beans.stripe.StripeTokenRequest;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.SyncSales;
import com.dordanor.data.api.AddressApiHandler;
import com.dordanor.data.api.BillingApiHandler;
import com.dordanor.data.api.CartApiHandler;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.data.api.LoginApiHandler;
import com.dordanor.stripe.StripeTokenHandler;
import com.dordanor.ui.activities.checkout.CheckoutCompleteOrderActivity;
import com.dordanor.ui.activities.checkout.CheckoutNewAddressActivity;
import com.dordanor.ui.activities.checkout.CheckoutNewBillingActivity;
import com.dordanor.ui.activities.checkout.CheckoutSelectAddressActivity;
import com.dordanor.ui.activities.checkout.CheckoutSelectBillingActivity;
import com.dordanor.ui.activities.checkout.CheckoutThanksActivity;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.WalletStandIn;
import com.stripe.Stripe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout by card (issue 7) and with Google Wallet (issue 8), from the confirm screen the cart opens. */
public class CheckoutTest extends AppTestBase {

    /**
     * The activity currently on top; opened() and back() set it, and next() pauses and stops it
     * before showing the activity the app started.
     */
    private Activity front;

    /** A signed-in user with the catalogue synced and 1 x "Set of 4" ($48) in a checkout begun on the server. */
    @Before
    public void cartInCheckout() throws Exception {
        // Sends the Stripe client's requests to the test server, whose answers each test sets with
        // server.setStripeAccepts.
        Stripe.overrideApiBase(server.baseUrl());
        // Clears any wallet a previous test gave, so a test has a wallet only after it calls
        // giveWallet.
        WalletStandIn.reset();
        signUp("buyer@example.com", "secret1");
        SyncSales.syncAll("medium", context());
        CartApiHandler.addToCart(9003L, 1, context());
        // The checkout must be started after the item is added, so the server's pending order
        // holds that item.
        CheckoutApiHandler.startCheckout(context());
    }

    @Test
    public void newAddressIsSavedThenACardIsAskedFor() throws Exception {
        // The confirm screen starts the address chooser, and the chooser starts the new-address
        // form, because no address is saved yet.
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        Activity choose = next();
        // The address list behind the form loads while the user types.
        long typed = System.currentTimeMillis() + 500;
        // Waits until the chooser has requested its list and half a second has passed, so the list
        // answer arrives while the form is open.
        until(() -> server.requests().contains("GET /v0/checkout/address") && System.currentTimeMillis() > typed);
        Activity form = next();
        fillAddress(form, "Ann", "Lee", "IL");
        form.findViewById(R.id.button_save_address).performClick();
        back(form, choose);
        back(choose, order);
        // Once an address is saved and the confirm screen gets its result, the next screen it
        // opens is the billing chooser, because there is still no card.
        assertEquals(CheckoutSelectBillingActivity.class, next().getClass());
        assertEquals("1 Main St", AddressApiHandler.getAddresses(context()).getResult().get(0).getAddress());
    }

    @Test
    public void emptyRequiredAddressFieldIsFlaggedAndNothingSaved() throws Exception {
        Activity form = opened(CheckoutNewAddressActivity.class, new Intent());
        fillAddress(form, "Ann", "", "IL");
        form.findViewById(R.id.button_save_address).performClick();
        // Because the last name is empty, the form must put an error on that field, stay open and
        // send no save.
        assertEquals("Please enter a last name", ((EditText) form.findViewById(R.id.last_name)).getError().toString());
        assertFalse(form.isFinishing());
        assertTrue(AddressApiHandler.getAddresses(context()).getResult().isEmpty());
    }

    @Test
    public void declinedCardShowsTheCardError() throws Exception {
        // Stripe acceptance is never switched on in this test, so the token request is refused and
        // the form shows the decline message as a toast.
        Activity form = opened(CheckoutNewBillingActivity.class, new Intent());
        fillCard(form);
        form.findViewById(R.id.button_save_credit_card).performClick();
        until(() -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void acceptedCardIsSavedAndShownOnTheConfirmScreen() throws Exception {
        // Country 1 gives the saved address the state IL; see saveAddress.
        saveAddress(1L);
        server.setStripeAccepts(true);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        // With an address already saved, the chain goes straight from the confirm screen to the
        // billing chooser and then to the card form.
        Activity choose = next();
        Activity form = next();
        fillCard(form);
        form.findViewById(R.id.button_save_credit_card).performClick();
        back(form, choose);
        back(choose, order);
        // The card-number field shows only the last four digits of the saved card, so the test
        // waits for those digits.
        until(() -> text(order, R.id.card_number).endsWith("4242"));
        assertEquals("Ann Lee", text(order, R.id.name_on_card));
    }

    @Test
    public void confirmScreenTotalsPromoAndPlacedOrder() throws Exception {
        saveAddressAndCard(1L);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        // Waiting for two shipping options also waits for the checkout details, since
        // shippingOptions returns -1 until the spinner has an adapter.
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
        // SAVE10 takes 10% off the product price before tax: 48 − 4.80 = 43.20, plus 6.25% tax of
        // 2.70 gives $45.90, with shipping still free.
        assertEquals("$45.90", text(order, R.id.complete_order_total_price));
        order.findViewById(R.id.complete_checkout).performClick();
        assertEquals(CheckoutThanksActivity.class, next().getClass());
        // Placing the order opens the thanks screen and leaves the server cart empty.
        assertTrue(CartApiHandler.getCart(context()).getResult().getItems().isEmpty());
    }

    @Test
    public void thanksScreenShowsTheOrderAndItsItems() throws Exception {
        saveAddressAndCard(1L);
        PendingOrder po = CheckoutApiHandler.getCheckoutDetails(context()).getResult();
        // Places the order directly through the API with the first shipping option and no promo
        // code, so the thanks screen has a finished order to show.
        String id = CheckoutApiHandler.completeCheckout(po.getCheckoutCart(), po.getShippingOptions().get(0).getId(),
                false, null, context()).getResult().getDisplayOrderId();
        Activity thanks = opened(CheckoutThanksActivity.class, new Intent());
        assertTrue(text(thanks, R.id.checkout_thanks_order_summary_text).contains("#" + id + "."));
        until(() -> ((ViewGroup) thanks.findViewById(R.id.checkout_thanks_order_item_list)).getChildCount() == 1);
        // Removing ".00" lets the check pass whether the total is shown with or without cents.
        assertEquals("$51", text(thanks, R.id.checkout_thanks_order_total_text).replace(".00", ""));
        // The order is logged once: the screen turning off and on again logs nothing more.
        assertEquals(1, hits("&t=transaction"));
        int items = hits("&t=item");
        // Runs the thanks screen through a full stop and restart, then waits half a second so any
        // repeated analytics hit would have time to be logged before the counts are compared.
        controller(thanks).pause().stop().restart().start().resume();
        runFor(500);
        assertEquals(1, hits("&t=transaction"));
        assertEquals(items, hits("&t=item"));
    }

    @Test
    public void internationalAddressGetsInternationalShipping() throws Exception {
        saveAddressAndCard(2L);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) > 0);
        // Country 2 gets a $15 international shipping price and no tax, so the total is 48 + 15 =
        // $63.
        until(() -> "$15".equals(text(order, R.id.complete_order_shipping_price)));
        assertEquals("Canada", text(order, R.id.country));
        assertEquals("$63", text(order, R.id.complete_order_total_price));
        // Without tax, a total with cents still shows them: $48 less 10% plus $15.
        ((EditText) order.findViewById(R.id.promo_code_entry)).setText("SAVE10");
        order.findViewById(R.id.promo_code_apply_btn).performClick();
        until(() -> "SAVE10".equals(text(order, R.id.promo_code_description)));
        // The 10% comes off the $48 product price only: 43.20 + 15 = $58.20, and the promo line
        // shows the $4.80 as a negative amount in brackets.
        assertEquals("$58.20", text(order, R.id.complete_order_total_price));
        assertEquals("($4.80)", text(order, R.id.complete_order_promo_amt));
    }

    @Test
    public void orderPricesKeepCreditFreeShippingAndTheProductPrice() throws Exception {
        // Signs in as another account for this test alone and builds its own pending order from
        // product 9016.
        LoginApiHandler.login("ann@example.com", "secret1", context());
        CartApiHandler.addToCart(9016L, 1, context());
        CheckoutApiHandler.startCheckout(context());
        PendingOrder po = CheckoutApiHandler.getCheckoutDetails(context()).getResult();
        // $30 in the cart and Ann's $10 credit, which a code that allows credit keeps.
        po.setPromoCode(new PromoCode("ALL10", 10, false));
        // With the code's last argument false, the whole $10 credit still applies.
        assertEquals(10.0, po.getCreditToApply(), 0.001);
        po.setPromoCode(null);
        ShippingOption free = new ShippingOption();
        free.setIsFree(true);
        free.setFlatCost(new BigDecimal("5.00"));
        po.setShippingOption(free);
        // A free option costs nothing even though it has a $5 flat cost.
        assertEquals(0.0, po.getShippingPrice(), 0.001);
        // 30 − 10 credit + 0 shipping = $20.
        assertEquals(20.0, po.getTotalPrice(), 0.001);
        // A code on the shipped total does not come off the product price.
        PromoCode offShipped = new PromoCode();
        offShipped.setShippingApplicable(true);
        offShipped.setNoCreditAllowed(false);
        offShipped.setDollarOff(new BigDecimal("5.00"));
        po.setPromoCode(offShipped);
        // The $5 code applies to the shipped total, 20 − 5 = $15, while
        // getPriceLessPromoCodeSimple stays at $20.
        assertEquals(15.0, po.getTotalPrice(), 0.001);
        assertEquals(20.0, po.getPriceLessPromoCodeSimple(), 0.001);
    }

    @Test
    public void whatTheServerRefusesIsShownAsAnErrorAndNothingMovesOn() throws Exception {
        saveAddressAndCard(1L);
        // Records the ids of the saved address and card, because the list screens tag each tile
        // with its id and the test finds the tiles by those tags.
        Long addressId = AddressApiHandler.getAddresses(context()).getResult().get(0).getId();
        Long cardId = BillingApiHandler.getSavedCards(context()).getResult().get(0).getId();
        // The form asks for no city, the server needs one.
        Activity form = opened(CheckoutNewAddressActivity.class, new Intent());
        fillAddress(form, "Ann", "Lee", "IL");
        set(form, R.id.city, "");
        form.findViewById(R.id.button_save_address).performClick();
        // A server refusal shows the shared generic error as a toast, and the form stays open.
        until(() -> SOMETHING_WENT_WRONG.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // The session ends after the lists are shown.
        Activity addresses = opened(CheckoutSelectAddressActivity.class, new Intent().putExtra("started_for_result", true));
        until(() -> addresses.findViewById(R.id.checkout_select_address_container).findViewWithTag(addressId) != null);
        Activity cards = opened(CheckoutSelectBillingActivity.class, new Intent().putExtra("started_for_result", true));
        until(() -> cards.findViewById(R.id.checkout_select_billing_container).findViewWithTag(cardId) != null);
        // Replaces the stored access token once both lists are shown, so every request that
        // follows fails on the server.
        PreferencesManager.setPreferenceString("user_access_token", "expired", context());
        // Resets the toast record so the next wait sees a new toast and not the one left by the
        // previous step.
        ShadowToast.reset();
        addresses.findViewById(R.id.checkout_select_address_container).findViewWithTag(addressId).performClick();
        until(() -> SOMETHING_WENT_WRONG.equals(ShadowToast.getTextOfLatestToast()));
        // The failed selection keeps the address list open instead of returning a result.
        assertFalse(addresses.isFinishing());
        ShadowToast.reset();
        cards.findViewById(R.id.checkout_select_billing_container).findViewWithTag(cardId).performClick();
        until(() -> SOMETHING_WENT_WRONG.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cards.isFinishing());
        // Lists and the order the server no longer gives.
        opened(CheckoutSelectBillingActivity.class, new Intent().putExtra("started_for_result", true));
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        // Waits until the confirm screen has asked for the checkout details with the expired
        // token. The half second after it lets the refused answer arrive before the test checks
        // that the screen is still open.
        until(() -> server.requests().contains("GET /v0/checkout/details"));
        runFor(500);
        assertFalse(order.isFinishing());
    }

    @Test
    public void leavingTheAddressListWhileItLoads() throws Exception {
        // Built through a controller instead of opened(), so the test decides exactly when the
        // list screen is destroyed.
        ActivityController<CheckoutSelectAddressActivity> list = Robolectric.buildActivity(CheckoutSelectAddressActivity.class,
                new Intent()).create().start().postCreate(null).resume();
        // The list is on its way, and the screen closes before it arrives.
        for (int i = 0; i < 500 && !server.requests().contains("GET /v0/checkout/address"); i++) {
            // Polls for at most 500 × 10 ms, five seconds in all, until the list request has
            // reached the server.
            Thread.sleep(10);
        }
        // Destroys the screen before its answer comes back.
        list.pause().stop().destroy();
        // The answer reaches a fragment that has left its activity, which must not crash.
        runFor(500);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void addressTilesFitADenseScreen() throws Exception {
        saveAddress(1L);
        Activity choose = opened(CheckoutSelectAddressActivity.class, new Intent().putExtra("started_for_result", true));
        ViewGroup rows = choose.findViewById(R.id.checkout_select_address_container);
        // Waits until the first row has two tiles and the second has been laid out with a width.
        until(() -> rows.getChildCount() > 0 && ((ViewGroup) rows.getChildAt(0)).getChildCount() == 2
                && ((ViewGroup) rows.getChildAt(0)).getChildAt(1).getWidth() > 0);
        View last = ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        int[] tile = new int[2];
        int[] list = new int[2];
        last.getLocationInWindow(tile);
        rows.getLocationInWindow(list);
        // Window coordinates put both views in the same frame: the second tile's right edge must
        // not pass the container's right edge minus its right padding.
        assertTrue(tile[0] + last.getWidth() <= list[0] + rows.getWidth() - rows.getPaddingRight());
    }

    @Test
    public void unknownPromoCodeShowsTheServerMessage() throws Exception {
        saveAddressAndCard(1L);
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) == 2);
        ((EditText) order.findViewById(R.id.promo_code_entry)).setText("NOSUCH");
        order.findViewById(R.id.promo_code_apply_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The message is compared case-insensitively on the word "code" only, and the rejected
        // code must leave the $51.00 total unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("code"));
        assertEquals("$51.00", text(order, R.id.complete_order_total_price));
    }

    @Test
    public void withoutAWalletTheWalletTileShowsTheWalletError() throws Exception {
        Activity choose = opened(CheckoutSelectBillingActivity.class, new Intent().putExtra("started_for_result", true));
        walletTile(choose).performClick();
        // No wallet was given after the reset in setUp, so choosing the wallet tile shows the
        // wallet error, and the chooser stays open.
        until(() -> "Google Wallet is unavailable right now.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(choose.isFinishing());
    }

    /** Opens the confirm screen with a saved card, then picks the wallet (shipping to 9 Elm St) as billing. */
    private Activity orderWithTheWalletChosen() throws Exception {
        saveAddressAndCard(1L);
        // Both shipping and billing addresses of this wallet are 9 Elm St in Springfield, IL.
        giveWallet("Bo Diaz", "9 Elm St");
        Activity order = opened(CheckoutCompleteOrderActivity.class, new Intent());
        until(() -> shippingOptions(order) == 2);
        // The confirm screen's billing edit button opens the billing chooser, which next() then
        // picks up.
        order.findViewById(R.id.checkout_confirm_edit_billing).performClick();
        Activity choose = next();
        until(() -> walletTile(choose) != null);
        walletTile(choose).performClick();
        back(choose, order);
        // Choosing the wallet replaces the shown address with the wallet's shipping address.
        until(() -> "9 Elm St".equals(text(order, R.id.address)));
        return order;
    }

    @Test
    public void walletChosenChangedAndPaidOnTheConfirmScreen() throws Exception {
        Activity order = orderWithTheWalletChosen();
        assertEquals("Visa xxx-1111", text(order, R.id.card_number));
        // With the wallet chosen, the card-number field shows the wallet's card description and
        // the expiration field shows the wallet's email.
        assertEquals("bo@example.com", text(order, R.id.expiration));
        giveWallet("Bo Diaz", "7 Oak Ave");
        // The shipping edit button asks the wallet again, so the changed wallet address replaces
        // the old one on this same screen, and the shipping options load again.
        order.findViewById(R.id.checkout_confirm_edit_shipping).performClick();
        until(() -> "7 Oak Ave".equals(text(order, R.id.address)) && shippingOptions(order) == 2);
        server.setStripeAccepts(true);
        order.findViewById(R.id.complete_checkout).performClick();
        assertEquals(CheckoutThanksActivity.class, next().getClass());
        String paid = WalletStandIn.fullWalletRequests.get(0).getGoogleTransactionId();
        // The full-wallet request carries the confirm screen's total for the IL address, 48 + 3.00
        // tax.
        assertEquals("51.00", WalletStandIn.fullWalletRequests.get(0).getCart().getTotalPrice());
        // The wallet is told of the order it paid.
        assertEquals(paid, WalletStandIn.notified.get(0).getGoogleTransactionId());
        assertTrue(CartApiHandler.getCart(context()).getResult().getItems().isEmpty());
    }

    @Test
    public void walletPaymentThatCannotGoOnSaysSo() throws Exception {
        Activity order = orderWithTheWalletChosen();
        // The wallet now ships outside the US.
        com.google.android.gms.wallet.Address abroad = new com.google.android.gms.wallet.Address("Bo Diaz", "1 King St",
                null, null, "Toronto", "ON", "M5V 1A1", "CA");
        // The card stays the same and both wallet addresses are now in Canada, so the payment must
        // stop with an error.
        WalletStandIn.giveWallet("bo@example.com", "Visa xxx-1111", abroad, abroad, new ProxyCard("4111 1111 1111 1111", "123", 12, 2040));
        order.findViewById(R.id.complete_checkout).performClick();
        until(() -> SOMETHING_WENT_WRONG.equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The wallet is gone.
        WalletStandIn.reset();
        order.findViewById(R.id.complete_checkout).performClick();
        until(() -> "Google Wallet is unavailable right now.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Neither failed attempt placed the order, so the cart still holds its one item.
        assertEquals(1, CartApiHandler.getCart(context()).getResult().getItems().size());
    }

    /**
     * Gives a wallet with the same street address for shipping and billing, always in Springfield,
     * IL.
     */
    private void giveWallet(String name, String street) {
        com.google.android.gms.wallet.Address a = new com.google.android.gms.wallet.Address(name, street, null, null,
                "Springfield", "IL", "62701", "US");
        WalletStandIn.giveWallet("bo@example.com", "Visa xxx-1111", a, a, new ProxyCard("4111 1111 1111 1111", "123", 12, 2040));
    }

    private void saveAddress(long countryId) {
        // Country 1 gets the state IL, and any other country gets ON.
        AddressApiHandler.saveAddress(new Address("Ann", "Lee", "1 Main St", "", null, "Springfield",
                countryId == 1 ? "IL" : "ON", "62701", new Country(countryId)), context());
    }

    private void saveAddressAndCard(long countryId) {
        saveAddress(countryId);
        // Acceptance is switched on only while the saved card is created and then turned off
        // again, so later card attempts in the test are declined unless the test turns it back on.
        server.setStripeAccepts(true);
        // Bills the card to the first valid country and links it to the first saved address.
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
        // The country spinner fills asynchronously, so the form is not submitted before a country
        // is selected.
        until(() -> ((Spinner) form.findViewById(R.id.country)).getSelectedItem() != null);
    }

    private void fillCard(Activity form) throws Exception {
        set(form, R.id.name_on_card, "Ann Lee");
        set(form, R.id.card_number, "4242 4242 4242 4242");
        set(form, R.id.cvc, "123");
        set(form, R.id.address, "1 Main St");
        set(form, R.id.state_region, "IL");
        set(form, R.id.zip_code, "62701");
        // Same wait as in fillAddress, for the card form's country spinner.
        until(() -> ((Spinner) form.findViewById(R.id.country)).getSelectedItem() != null);
    }

    /**
     * The generic toast text the app shows when a request fails.
     */
    private static final String SOMETHING_WENT_WRONG = "Something went wrong. Please try again.";

    /** Analytics hits of the given kind that the app sent. */
    private static int hits(String kind) {
        // Counts log lines, not occurrences, so a line holding the kind twice still adds one.
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EasyTracker")) {
            n += l.msg.contains(kind) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper and background work for the given time. */
    private void runFor(long millis) throws Exception {
        // Calls until() over and over until the wall clock passes end; whatever until() runs
        // between its checks is what lets pending work finish.
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    private static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shippingOptions(Activity order) {
        Spinner s = order.findViewById(R.id.shipping_methods);
        // Returns -1 while the spinner has no adapter, so waits for 2 or for more than 0 do not
        // pass before options are loaded.
        return s.getAdapter() == null ? -1 : s.getAdapter().getCount();
    }

    private static android.view.View walletTile(Activity choose) {
        ViewGroup rows = choose.findViewById(R.id.checkout_select_billing_container);
        // The wallet tile is the second child of the first row; null until any row exists.
        return rows.getChildCount() == 0 ? null : ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
    }

    /** Opens the activity through AppTestBase as the one in front. */
    private <T extends Activity> T opened(Class<T> c, Intent i) throws Exception {
        T a = open(c, i);
        front = a;
        // A condition that is true at once still goes through until(), which gives the new
        // activity's pending work one pass.
        until(() -> true);
        return a;
    }

    /** Opens the activity the app started last, as Android would: the one in front stops. */
    @SuppressWarnings("unchecked")
    private Activity next() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Waits for the app to start an activity, then consumes that intent so the next call sees
        // only a later one.
        until(() -> app.peekNextStartedActivity() != null);
        Intent i = app.getNextStartedActivity();
        controller(front).pause().stop();
        // The class comes from the intent's component, and the same intent is handed to the new
        // activity.
        return opened((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
    }

    /** Waits for child to finish, then hands its result to parent, which comes back to the front. */
    private void back(Activity child, Activity parent) throws Exception {
        // The child must have finished, because its result code and result intent are read only
        // after that.
        until(child::isFinishing);
        controller(child).pause().stop().destroy();
        controller(parent).restart();
        // The result is delivered after restart and before resume, matching Android calling
        // onActivityResult before onResume.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller(parent).resume();
        front = parent;
        until(() -> true);
    }
}
