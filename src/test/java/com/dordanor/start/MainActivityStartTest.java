/*
 * Checks MainActivity's start paths in landscape: the first launch, which goes through the intro
 * activity and the service's sync to a pager of current sales; a screen recreated on a later page;
 * and a later launch with no stored sales. Robolectric only records started services, so
 * runService builds and runs DordaNorService itself. The page helpers read active sales straight
 * from DordaNorDB, so page index, local id and expected price all come from the same rows the
 * screen pages through.
 */
package com.dordanor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.Sale;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.data.SyncSales;
import com.dordanor.data.api.SalesApiHandler;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.services.DordaNorService;
import com.dordanor.ui.activities.BaseFragmentActivity;
import com.dordanor.ui.activities.FirstLoadAnimationActivity;

import android.database.Cursor;
import android.support.v4.view.DirectionalViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

@Config(qualifiers = "land")
public class MainActivityStartTest extends AppTestBase {

    /**
     * Checks that the recorded intent targets DordaNorService, then creates the service and
     * delivers one start command with start id 1.
     */
    private void runService(Intent started) {
        assertEquals(DordaNorService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DordaNorService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void firstLaunchRunsTheIntroThenShowsTheServersCurrentSales() throws Exception {
        PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, context());
        MainActivity first = open(MainActivity.class, null);
        Intent introIntent = shadowOf(first).getNextStartedActivity();
        // The intro is started for a result, so both of the shadow's queues hold the same intent.
        assertEquals(introIntent, shadowOf(first).getNextStartedActivityForResult().intent);
        FirstLoadAnimationActivity intro = open(FirstLoadAnimationActivity.class, introIntent);
        runService(shadowOf(context()).getNextStartedService());
        // Idles the looper a second at a time until the intro finishes on its own, after the
        // service has run.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return intro.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        // Handing RESULT_OK back makes MainActivity finish and start itself again; the test then
        // opens that fresh instance.
        shadowOf(first).receiveResult(introIntent, Activity.RESULT_OK, null);
        assertTrue(first.isFinishing());
        Intent again = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, again);
        ShadowLooper.idleMainLooper();

        Cursor active = new DordaNorDB(context()).getActiveSales();
        int sales = active.getCount();
        active.close();
        assertTrue(sales > 1);
        assertTrue(main.findViewById(R.id.pager) instanceof DirectionalViewPager);
        // There is one page circle per active sale, and at least two sales.
        assertEquals(sales, ((LinearLayout) main.findViewById(R.id.sale_pages)).getChildCount());

        // Goes from local id to server id, then fetches the sale from the server. DecimalFormat
        // "$0" rounds half-even to whole dollars, e.g. 79.0 becomes "$79".
        Long firstServerId = new DordaNorDB(context()).getServerSaleByLocalId(firstLocalId());
        Sale sale = SalesApiHandler.getSaleById(firstServerId, context()).getResult();
        String price = new DecimalFormat("$0").format(sale.getDisplayPrice());
        waitFor(() -> ((TextView) main.findViewById(R.id.add_to_cart_words)).getText().toString().contains(price));
    }

    private long firstLocalId() {
        Cursor active = new DordaNorDB(context()).getActiveSales();
        active.moveToFirst();
        long id = active.getLong(0);
        active.close();
        return id;
    }

    /**
     * Page n is taken as row n of getActiveSales, whose column 0 holds the local id; a page past
     * the last row makes getLong throw.
     */
    private long activeId(int page) {
        Cursor active = new DordaNorDB(context()).getActiveSales();
        active.moveToPosition(page);
        long id = active.getLong(0);
        active.close();
        return id;
    }

    /**
     * Reads top_level_price for that page's sale and formats it the same way as the displayed
     * price.
     */
    private String priceOf(int page) {
        Cursor c = context().getContentResolver().query(DbSale.CONTENT_URI, new String[]{"sale.top_level_price"},
                "sale._id = ?", new String[]{"" + activeId(page)}, null);
        c.moveToFirst();
        String price = new DecimalFormat("$0").format(c.getDouble(0));
        c.close();
        return price;
    }

    private static String shownPrice(Activity main) {
        return ((TextView) main.findViewById(R.id.add_to_cart_words)).getText().toString();
    }

    /**
     * The child at index page of sale_pages is that page's circle; clicking it moves the pager
     * there.
     */
    private static void tapCircle(Activity main, int page) {
        ((LinearLayout) main.findViewById(R.id.sale_pages)).getChildAt(page).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMainScreenMadeAgainOnALaterPageKeepsThatPagesSaleAndEachPagesPrice() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, context());
        SyncSales.syncAll("medium", context());
        // Pages 2 and 3 must have different prices, or the wait after tapping page 3 could not
        // tell them apart.
        assertNotEquals(priceOf(2), priceOf(3));
        ActivityController<? extends Activity> c = controller(open(MainActivity.class, null));
        tapCircle(c.get(), 2);
        waitFor(() -> shownPrice(c.get()).contains(priceOf(2)));
        // The screen turns, so Android makes it and its pages again on the same page.
        c.recreate();
        Activity main = c.get();
        waitFor(() -> shownPrice(main).contains(priceOf(2)));
        // The private field is read by reflection to confirm that the recreated screen tracks page
        // 2's local id, not just its price text.
        Field saleId = BaseFragmentActivity.class.getDeclaredField("currentLocalSaleId");
        saleId.setAccessible(true);
        assertEquals((Long) activeId(2), saleId.get(main));
        tapCircle(main, 3);
        waitFor(() -> shownPrice(main).contains(priceOf(3)));
        // A page not made since the screen was made again gets its price once its sale is read.
        assertNotEquals(priceOf(3), priceOf(0));
        tapCircle(main, 0);
        waitFor(() -> shownPrice(main).contains(priceOf(0)));
    }

    @Test
    public void aLaterLaunchWithNoSalesStartsTheSync() throws Exception {
        // With last_app_load set and no sales stored, opening shows the no-products toast and
        // starts the service; the test then waits until the sync sets initial_first_five_sync.
        PreferencesManager.setPreferenceLong("last_app_load", SystemClock.currentThreadTimeMillis(), context());
        PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, context());
        open(MainActivity.class, null);
        assertEquals(context().getString(R.string.no_products_sorry), ShadowToast.getTextOfLatestToast());
        runService(shadowOf(context()).getNextStartedService());
        waitFor(() -> PreferencesManager.getPreferenceBoolean("initial_first_five_sync", false, context()));
    }
}
