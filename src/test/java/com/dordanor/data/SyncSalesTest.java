/*
 * Checks the local sales sync and the shared helpers it relies on. It tests that syncFirst5 stores
 * sales with their sections and options, and that running it twice adds no rows. It also tests
 * that an error answer writes nothing, that stream decoding keeps multi-byte UTF-8 text intact,
 * that GsonUtil applies a caller's exclusion strategy, and that Event logs one analytics item per
 * order item.
 */
package com.dordanor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dordanor.AppTestBase;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.Order;
import com.dordanor.core.util.API;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.GsonUtil;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.data.provider.model.DbSale;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SyncSalesTest extends AppTestBase {

    /**
     * Reads the row count and closes the cursor, so the checks below leave no cursor open.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void syncFirst5StoresTheCatalogsSalesWithOptionsAndSections() throws Exception {
        assertTrue(SyncSales.syncFirst5("medium", null, context()));
        DordaNorDB db = new DordaNorDB(context());
        Cursor active = db.getActiveSales();
        int activeCount = active.getCount();
        assertTrue(activeCount > 0);
        active.moveToFirst();
        // Takes the local id of the first active sale, which the sale, section and option queries
        // below use.
        long localId = active.getLong(active.getColumnIndex(DbSale.Column.LOCAL_ID));
        active.close();

        Cursor sale = db.getSaleByLocalId(localId);
        assertTrue(sale.moveToFirst());
        sale.close();
        assertTrue(count(db.getSectionsForLocalSaleId(localId)) > 0);
        assertTrue(count(context().getContentResolver().query(
                com.dordanor.data.provider.model.DbSaleOption.CONTENT_URI, null, null, null, null)) > 0);

        int sales = count(context().getContentResolver().query(DbSale.CONTENT_URI, null, null, null, null));
        // A second sync of the same catalogue must leave both the sale rows and the active sales
        // unchanged.
        assertTrue(SyncSales.syncFirst5("medium", null, context()));
        assertEquals(sales, count(context().getContentResolver().query(DbSale.CONTENT_URI, null, null, null, null)));
        assertEquals(activeCount, count(db.getActiveSales()));
    }

    @Test
    public void anErrorEnvelopeLeavesTheDatabaseUntouched() throws Exception {
        // Points the API at a path the test server does not know, so syncFirst5 gets an error
        // answer, returns false and stores no sales.
        API.TEST_ADDRESS = server.testAddress() + "/unknown";
        assertFalse(SyncSales.syncFirst5("medium", null, context()));
        assertEquals(0, count(new DordaNorDB(context()).getActiveSales()));
    }

    @Test
    public void aResponseIsDecodedAsUtf8AcrossItsReads() throws Exception {
        // Each character is two bytes in UTF-8, so the 600 bytes of text can split a character
        // between chunks if the stream is read in pieces; the decoded string must still equal the
        // original.
        String body = "{\"name\":\"" + "Ж".repeat(300) + "\"}";
        assertEquals(body, API.inputStreamToString(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
    }

    private static final String ORDER = "{\"display_order_id\":\"A7\",\"tax_charged\":3,"
            + "\"items\":[{\"product_option_id\":1,\"quantity\":1},{\"product_option_id\":2,\"quantity\":3}]}";

    @Test
    public void gsonKeepsTheCallersExclusionStrategies() {
        ExclusionStrategy noTax = new ExclusionStrategy() {
            public boolean shouldSkipField(FieldAttributes f) { return f.getName().equals("taxCharged"); }
            public boolean shouldSkipClass(Class<?> c) { return false; }
        };
        Order o = GsonUtil.getGson().fromJson(ORDER, Order.class);
        // Excluding the Java field taxCharged must also remove its JSON name tax_charged from the
        // output.
        assertFalse(GsonUtil.getGson(noTax).toJson(o).contains("tax_charged"));
    }

    @Test
    public void eachItemOfAnOrderIsTrackedOnce() {
        Event.init(context());
        Order o = GsonUtil.getGson().fromJson(ORDER, Order.class);
        // Clears the log so that only the item hits from the two calls below are counted.
        ShadowLog.reset();
        Event.saveItemInTransaction(o, new CartItem(1L, 1, false, true, "Lamp", null, new BigDecimal(10), null));
        Event.saveItemInTransaction(o, new CartItem(2L, 3, false, true, "Vase", null, new BigDecimal(5), null));
        List<String> items = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EasyTracker")) {
            if (l.msg.contains("&t=item")) {
                items.add(l.msg);
            }
        }
        assertEquals(2, items.size());
        // One hit per call, logged in call order, each with its item name.
        assertTrue(items.get(0).contains("&in=Lamp") && items.get(1).contains("&in=Vase"));
    }
}
