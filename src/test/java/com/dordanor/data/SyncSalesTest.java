package com.dordanor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dordanor.AppTestBase;
import com.dordanor.core.util.API;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.data.provider.model.DbSale;

import org.junit.Test;

public class SyncSalesTest extends AppTestBase {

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
        long localId = active.getLong(active.getColumnIndex(DbSale.Column.LOCAL_ID));
        active.close();

        Cursor sale = db.getSaleByLocalId(localId);
        assertTrue(sale.moveToFirst());
        sale.close();
        assertTrue(count(db.getSectionsForLocalSaleId(localId)) > 0);
        assertTrue(count(context().getContentResolver().query(
                com.dordanor.data.provider.model.DbSaleOption.CONTENT_URI, null, null, null, null)) > 0);

        int sales = count(context().getContentResolver().query(DbSale.CONTENT_URI, null, null, null, null));
        assertTrue(SyncSales.syncFirst5("medium", null, context()));
        assertEquals(sales, count(context().getContentResolver().query(DbSale.CONTENT_URI, null, null, null, null)));
        assertEquals(activeCount, count(db.getActiveSales()));
    }

    @Test
    public void anErrorEnvelopeLeavesTheDatabaseUntouched() throws Exception {
        API.TEST_ADDRESS = server.testAddress() + "/unknown";
        assertFalse(SyncSales.syncFirst5("medium", null, context()));
        assertEquals(0, count(new DordaNorDB(context()).getActiveSales()));
    }
}
