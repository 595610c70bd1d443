/*
 * Drives each grid screen (all sales, past products, collection, holiday box, holiday sales) and
 * the main list against the test server. Each test opens a screen, waits with shown until cells
 * are laid out, and counts server requests by path with calls. It then taps a cell with
 * tapOpensStory or pulls down with pull. The cursor tests go further: holdLoaders keeps the
 * support loaders' thread pool busy, so noClosedCursorWhile can see what an adapter holds after
 * its old cursor is released or closed but before the new query returns. quiet waits for both
 * background pools and the main looper to settle.
 */
package com.dordanor.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.sql.DB;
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

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GridsTest extends AppTestBase {

    /**
     * Every grid screen tested uses this one view id, so the same lookup serves them all; a screen
     * without it gives null, and the callers then fail on a null view.
     */
    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gridview_all_products);
    }

    /** Waits until the grid shows cells and returns their titles, as bound. */
    private String shown(Activity a) throws Exception {
        GridView g = grid(a);
        // Each poll idles the main looper for 300 ms so that loader results are delivered and the
        // adapter binds cells; without idling, the grid would never get children.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return g.getChildCount() > 0;
        });
        StringBuilder b = new StringBuilder();
        // Only laid-out children are read, not the adapter's full count, so the result lists the
        // visible cells in order, each followed by ';', e.g. "Wool Throw;Cast Iron Pan;".
        for (int i = 0; i < g.getChildCount(); i++) {
            b.append(((TextView) g.getChildAt(i).findViewById(R.id.product_title)).getText()).append(';');
        }
        return b.toString();
    }

    /** Taps the first cell: the sale's story opens with that sale's local id. */
    private void tapOpensStory(Activity a) {
        View cell = grid(a).getChildAt(0);
        cell.findViewById(R.id.content_holder).performClick();
        // The shadow's record is consumed here, so the tap must be the latest start, and a second
        // call would return a later intent or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductStoryPagerActivity.class.getName(), i.getComponent().getClassName());
        // The sale._id extra is looked up in the sales provider; a missing extra gives -1, matches
        // no row, and fails at moveToFirst. The tapped cell's title must equal that row's
        // short_headline.
        Cursor c = context().getContentResolver().query(DbSale.CONTENT_URI, new String[]{"sale.short_headline"},
                "sale._id = ?", new String[]{"" + i.getLongExtra("sale._id", -1)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(((TextView) cell.findViewById(R.id.product_title)).getText().toString(), c.getString(0));
        c.close();
    }

    /** Pulls the grid down from its top and lets go, as a finger would. */
    private void pull(Activity a) {
        pull(grid(a));
    }

    private void pull(View g) {
        long t = SystemClock.uptimeMillis();
        // Each pair is {action, y}: down at y 20, moves to 80 and then 400, up at 400, all at x
        // 100 with one timestamp. This is a 380-pixel downward drag that starts near the top,
        // which a grid scrolled to its top takes as a pull.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
        }
    }

    private int calls(String path) {
        int n = 0;
        for (String r : server.requests()) {
            // A request counts when the path is followed by a query string or ends the request, so
            // "/v0/sales/collection" is counted but "/v0/sales/collection/5" is not.
            n += r.contains(path + "?") || r.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** Keeps loaders' background queries waiting, as slow ones would, until the latch is counted down. */
    private static CountDownLatch holdLoaders() throws Exception {
        // The support library's ModernAsyncTask pool, read by reflection, is the executor the
        // loaders' background queries run on.
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
        CountDownLatch release = new CountDownLatch(1);
        // One blocking task is queued per worker, using the larger of the core and current pool
        // size, so every thread waits on the latch and new queries queue behind those tasks.
        for (int i = Math.max(loaders.getCorePoolSize(), loaders.getPoolSize()); i > 0; i--) {
            loaders.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set, so the interruption stays visible after the
                    // task ends early.
                    Thread.currentThread().interrupt();
                }
            });
        }
        return release;
    }

    /**
     * Runs the given step while the loaders' new queries wait, and checks that once the list's
     * cursor is let go or closed, the list holds no closed cursor; then lets the queries finish.
     */
    private void noClosedCursorWhile(View list, Runnable step) throws Exception {
        CursorAdapter adapter = (CursorAdapter) ((AdapterView<?>) list).getAdapter();
        // The cursor in place before the step; the check below waits until it is swapped out or
        // closed.
        Cursor before = adapter.getCursor();
        CountDownLatch release = holdLoaders();
        try {
            step.run();
            // Either way the old cursor has been released: the adapter now holds null or another
            // cursor, or the loader has closed it. At that moment the adapter must not be left
            // with a closed one.
            until(() -> adapter.getCursor() != before || before.isClosed());
            assertTrue(adapter.getCursor() == null || !adapter.getCursor().isClosed());
        } finally {
            // The latch is released in finally so that a failed assertion does not leave pool
            // threads blocked for later tests.
            release.countDown();
        }
        // Once released, the queued queries run and must deliver a cursor with rows.
        waitFor(() -> adapter.getCursor() != null && adapter.getCount() > 0);
    }

    /** Runs the main looper until no loader or AsyncTask works in the background and their results are in. */
    private void quiet() throws Exception {
        // Both the support loaders' pool and AsyncTask's pool must have no active or queued work,
        // and the main looper must be idle, so that results posted back from the background have
        // been handled.
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty() && tasks.getActiveCount() == 0
                && tasks.getQueue().isEmpty() && ShadowLooper.shadowMainLooper().isIdle());
    }

    /**
     * Selecting an entry and idling lets the spinner's listener run. The activity it starts is
     * returned, not opened: in these tests index 1 leads to AllSalesActivity and index 2 to
     * AllProductsActivity.
     */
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
        // Opening with no stored sales makes exactly one collection request.
        assertEquals(1, calls("/v0/sales/collection"));
        tapOpensStory(a);
        int before = grid(a).getCount();
        pull(a);
        // The pull syncs active sales once, and the grid must then grow past its count before the
        // pull.
        waitFor(() -> calls("/v0/sales/active") == 1 && grid(a).getCount() > before);
        assertTrue(shown(a).contains("Wildflower Honey"));
    }

    @Test
    public void spinnerOpensPastProductsWhichShowEndedFeaturesAfterAPull() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        Intent i = spinTo(open(MainActivity.class, null), 2);
        assertEquals(AllProductsActivity.class.getName(), i.getComponent().getClassName());
        Activity a = open(AllProductsActivity.class, i);
        // A second of idling lets the first load settle before the pull, which must bring the two
        // ended features in this order.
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
        // The first cell's price label starts with a dollar sign.
        assertTrue(((TextView) grid(a).getChildAt(0).findViewById(R.id.product_price)).getText().toString().startsWith("$"));
        tapOpensStory(a);
        pull(a);
        // the pull's sync; the reload after it, still under eight sales, may sync once more
        waitFor(() -> calls("/v0/sales/collection") >= 2);
        assertTrue(shown(a).startsWith("Wildflower Honey;"));
    }

    @Test
    public void holidayBoxShowsHolidaySales() throws Exception {
        Activity a = open(HolidayBoxActivity.class, null);
        String titles = shown(a);
        assertTrue(titles, titles.contains("Ornament Set") && titles.contains("Holiday Gift Box"));
        // The holiday box fetches its sales once when it opens.
        assertEquals(1, calls("/v1/sales/holiday"));
        tapOpensStory(a);
    }

    @Test
    public void holidaySalesShowsPromoAndCyberWeekSalesAndSetsItsAlarm() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        Activity a = open(HolidaySalesActivity.class, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.holiday_banner).getVisibility());
        // Opening the screen schedules an alarm through AlarmManager.
        assertNotNull(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        String titles = shown(a);
        assertTrue(titles, titles.contains("Leather Gloves") && titles.contains("Wool Scarf"));
        tapOpensStory(a);
        pull(a);
        // Opening made the first holidaysales request, and the pull makes the second.
        waitFor(() -> calls("/v1/sales/c/holidaysales") == 2);
        a.findViewById(R.id.hide_holiday_promo_btn).performClick();
        assertTrue(PreferencesManager.getPreferenceBoolean("hide_holiday_promo", false, context()));
    }

    @Test
    public void allSalesSyncsOnlyWhenEmptyWhileCollectionTopsUpBelowEight() throws Exception {
        // Sales are synced beforehand, so All Sales has rows and makes no collection request,
        // while Collection, with fewer than eight collection sales, still syncs once.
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
        // setSelection(4) puts cell 4 at the top, and scrollListBy(50) moves 50 px further, so
        // that cell's top becomes negative.
        grid(c.get()).setSelection(4);
        ShadowLooper.idleMainLooper();
        // Scrolled on by part of a cell, so the first cell shown starts above the grid's top.
        grid(c.get()).scrollListBy(50);
        ShadowLooper.idleMainLooper();
        assertEquals(4, grid(c.get()).getFirstVisiblePosition());
        int top = grid(c.get()).getChildAt(0).getTop();
        assertTrue(top < 0);
        // Recreating goes through saved state; both the first visible position and the exact
        // negative offset must come back.
        c.recreate();
        shown(c.get());
        assertEquals(4, grid(c.get()).getFirstVisiblePosition());
        assertEquals(top, grid(c.get()).getChildAt(0).getTop());
    }

    @Test
    public void allSalesKeepsHiddenSalesOutOfTheListItsSyncShows() throws Exception {
        // A sale the shop has hidden, as an earlier sync stored it; the list starts empty and syncs.
        new DB(context()).getWritableDatabase().execSQL("INSERT INTO sale (server_id, short_headline, sale_type, start_time, end_time)"
                + " VALUES (900, 'Hidden Sample', 'not_visible', 0, " + (System.currentTimeMillis() + 86400000L * 90) + ")");
        Activity a = open(AllSalesActivity.class, null);
        String titles = shown(a);
        assertTrue(titles, titles.contains("Wildflower Honey") && !titles.contains("Hidden Sample"));
    }

    @Test
    public void aPullLetsGoOfTheCursorItsLoaderClosesUntilTheNewOneComes() throws Exception {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, context());
        SyncSales.syncAll("medium", context());
        // MainActivity's list is checked first with the same helper, and then each grid screen is.
        View list = open(MainActivity.class, null).findViewById(R.id.active_product_list);
        waitFor(() -> ((AdapterView<?>) list).getAdapter() != null);
        noClosedCursorWhile(list, () -> pull(list));
        for (Class<? extends Activity> c : Arrays.asList(AllSalesActivity.class, AllProductsActivity.class, HolidaySalesActivity.class)) {
            Activity a = open(c, null);
            shown(a);
            // back at the top, where a pull starts
            grid(a).setSelection(0);
            ShadowLooper.idleMainLooper();
            noClosedCursorWhile(grid(a), () -> pull(a));
        }
    }

    @Test
    public void aReloadWithFewerOrAsManySalesTakesThePlaceOfTheCursorItsLoaderCloses() throws Exception {
        SyncSales.syncAll("medium", context());
        DB db = new DB(context());
        // With eight or more sales the collection and the holiday box sync no more and show their
        // own loader's rows.
        db.getWritableDatabase().execSQL("UPDATE sale SET is_holiday = 1, sale_type = 'collection'");
        Activity collection = open(CollectionActivity.class, null);
        Activity box = open(HolidayBoxActivity.class, null);
        Activity cyber = open(HolidaySalesActivity.class, null);
        assertTrue(shown(collection).length() > 0 && shown(box).length() > 0 && shown(cyber).contains("Wool Scarf"));
        int all = grid(box).getCount();
        assertTrue(all >= 8 && grid(collection).getCount() == all);
        // A sale leaves cyber week and the collection, and a sync tells the screens the sales changed.
        db.getWritableDatabase().execSQL("UPDATE sale SET is_cyber_week = 0, sale_type = 'feature' WHERE short_headline = 'Wool Scarf'");
        // A change notified on the sales URI makes the loaders watching it query again.
        context().getContentResolver().notifyChange(DbSale.CONTENT_URI, null);
        quiet();
        for (Activity a : new Activity[]{collection, box, cyber}) {
            // After the reload, none of the three adapters may still hold the cursor its loader
            // closed.
            assertFalse(((CursorAdapter) grid(a).getAdapter()).getCursor().isClosed());
        }
        // The collection loses Wool Scarf, the box keeps every sale, and the cyber screen ends
        // with one row.
        assertEquals(all - 1, grid(collection).getCount());
        assertEquals(all, grid(box).getCount());
        assertEquals(1, grid(cyber).getCount());
    }

    @Test
    public void leavingWhileAPullSyncsLetsTheSyncEndQuietly() throws Exception {
        SyncSales.syncAll("medium", context());
        for (Class<? extends Activity> c : Arrays.asList(AllSalesActivity.class, AllProductsActivity.class)) {
            Activity a = open(c, null);
            shown(a);
            // The request count before the pull; the pull's sync must add exactly one.
            int before = server.requests().size();
            pull(a);
            // The sync's request is at the server before the screen is left (the main looper stands
            // meanwhile), so its result comes after.
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 s of real time with sleeps, not looper idling, so the main thread
            // handles nothing before the screen is destroyed.
            while (server.requests().size() == before && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            controller(a).pause().stop().destroy();
            quiet();
            // The sync's result arrives after destroy, and quiet must finish with no further
            // request made.
            assertEquals(before + 1, server.requests().size());
        }
    }
}
