package com.dordanor.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.SyncSales;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.ui.activities.AllProductsActivity;
import com.dordanor.ui.activities.AllSalesActivity;
import com.dordanor.ui.activities.CollectionActivity;
import com.dordanor.ui.activities.HolidayBoxActivity;
import com.dordanor.ui.activities.HolidaySalesActivity;
import com.dordanor.ui.activities.ProductStoryPagerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class GridsTest extends AppTestBase {

    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gridview_all_products);
    }

    /** Waits until the grid shows cells and returns their titles, as bound. */
    private String shown(Activity a) throws Exception {
        GridView g = grid(a);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return g.getChildCount() > 0;
        });
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            b.append(((TextView) g.getChildAt(i).findViewById(R.id.product_title)).getText()).append(';');
        }
        return b.toString();
    }

    /** Taps the first cell: the sale's story opens with that sale's local id. */
    private void tapOpensStory(Activity a) {
        View cell = grid(a).getChildAt(0);
        cell.findViewById(R.id.content_holder).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductStoryPagerActivity.class.getName(), i.getComponent().getClassName());
        Cursor c = context().getContentResolver().query(DbSale.CONTENT_URI, new String[]{"sale.short_headline"},
                "sale._id = ?", new String[]{"" + i.getLongExtra("sale._id", -1)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(((TextView) cell.findViewById(R.id.product_title)).getText().toString(), c.getString(0));
        c.close();
    }

    /** Pulls the grid down from its top and lets go, as a finger would. */
    private void pull(Activity a) {
        GridView g = grid(a);
        long t = SystemClock.uptimeMillis();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
        }
    }

    private int calls(String path) {
        int n = 0;
        for (String r : server.requests()) {
            n += r.contains(path + "?") || r.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    private Intent spinTo(Activity main, int section) {
        ((Spinner) main.findViewById(R.id.actionbar_feature_prod_spinner)).setSelection(section);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void spinnerOpensAllSalesWhichSyncsWhenEmptyAndRefreshesOnPull() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        Activity main = open(MainActivity.class, null);
        Intent i = spinTo(main, 1);
        assertEquals(AllSalesActivity.class.getName(), i.getComponent().getClassName());
        Activity a = open(AllSalesActivity.class, i);
        assertTrue(shown(a).contains("Wildflower Honey"));
        assertEquals(1, calls("/v0/sales/collection"));
        tapOpensStory(a);
        int before = grid(a).getCount();
        pull(a);
        waitFor(() -> calls("/v0/sales/active") == 1 && grid(a).getCount() > before);
        assertTrue(shown(a).contains("Wildflower Honey"));
    }

    @Test
    public void spinnerOpensPastProductsWhichShowEndedFeaturesAfterAPull() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        Intent i = spinTo(open(MainActivity.class, null), 2);
        assertEquals(AllProductsActivity.class.getName(), i.getComponent().getClassName());
        Activity a = open(AllProductsActivity.class, i);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pull(a);
        assertEquals("Wool Throw;Cast Iron Pan;", shown(a));
        tapOpensStory(a);
    }

    @Test
    public void collectionShowsCollectionSalesWithPricesAndRefreshesOnPull() throws Exception {
        signUp("grid@example.com", "secret12");
        Activity a = open(CollectionActivity.class, null);
        assertTrue(shown(a).startsWith("Wildflower Honey;Olive Oil Soap;"));
        assertTrue(((TextView) grid(a).getChildAt(0).findViewById(R.id.product_price)).getText().toString().startsWith("$"));
        tapOpensStory(a);
        pull(a);
        waitFor(() -> calls("/v0/sales/collection") == 2);
        assertTrue(shown(a).startsWith("Wildflower Honey;"));
    }

    @Test
    public void holidayBoxShowsHolidaySales() throws Exception {
        Activity a = open(HolidayBoxActivity.class, null);
        String titles = shown(a);
        assertTrue(titles, titles.contains("Ornament Set") && titles.contains("Holiday Gift Box"));
        assertEquals(1, calls("/v1/sales/holiday"));
        tapOpensStory(a);
    }

    @Test
    public void holidaySalesShowsPromoAndCyberWeekSalesAndSetsItsAlarm() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        Activity a = open(HolidaySalesActivity.class, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.holiday_banner).getVisibility());
        assertNotNull(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        String titles = shown(a);
        assertTrue(titles, titles.contains("Leather Gloves") && titles.contains("Wool Scarf"));
        tapOpensStory(a);
        pull(a);
        waitFor(() -> calls("/v1/sales/c/holidaysales") == 2);
        a.findViewById(R.id.hide_holiday_promo_btn).performClick();
        assertTrue(PreferencesManager.getPreferenceBoolean("hide_holiday_promo", false, context()));
    }

    @Test
    public void allSalesSyncsOnlyWhenEmptyWhileCollectionTopsUpBelowEight() throws Exception {
        SyncSales.syncAll("medium", context());
        assertTrue(shown(open(AllSalesActivity.class, null)).length() > 0);
        assertEquals(0, calls("/v0/sales/collection"));
        assertTrue(shown(open(CollectionActivity.class, null)).length() > 0);
        waitFor(() -> calls("/v0/sales/collection") == 1);
    }

    @Test
    public void scrollPositionIsKeptWhenTheScreenIsRecreated() throws Exception {
        SyncSales.syncAll("medium", context());
        // A finger scrolled the grid, so the window is in touch mode, as on a device.
        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry").getMethod("getInstrumentation").invoke(null)).setInTouchMode(true);
        ActivityController<? extends Activity> c = controller(open(AllSalesActivity.class, null));
        shown(c.get());
        grid(c.get()).setSelection(4);
        ShadowLooper.idleMainLooper();
        assertEquals(4, grid(c.get()).getFirstVisiblePosition());
        c.recreate();
        shown(c.get());
        assertEquals(4, grid(c.get()).getFirstVisiblePosition());
    }
}
