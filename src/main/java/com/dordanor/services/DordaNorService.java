package com.dordanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.DordaNorApp;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.SyncSales;
import com.dordanor.data.provider.model.DbSale;

/**
 * Background sync, started on the first launch and by the repeating alarm: pulls the current
 * sales into the local database off the main thread, lets the open sale screens reload, and
 * tells the intro screen that the load is over.
 */
public class DordaNorService extends IntentService {
    private final String TAG = DordaNorService.class.getName();

    /**
     * Sent when a pull has ended; FirstLoadAnimationActivity waits for it.
     */
    public static final String INITIAL_LOAD_COMPLETE = "com.dordanor.services.DordaNorService.INITIAL_LOAD_COMPLETE";

    public DordaNorService() {
        super("DordaNorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            boolean success = SyncSales.syncFirst5("medium", DordaNorApp.getApplication(this).getBitmapCache(), this);
            if (success) {
                PreferencesManager.setPreferenceBoolean("initial_first_five_sync", true, this);
                getContentResolver().notifyChange(DbSale.CONTENT_URI, null);
            }
        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "sync sales", ex);
            }
        }
        // Sent even when the pull failed, so the intro never waits for a load that will not come
        Intent done = new Intent(INITIAL_LOAD_COMPLETE);
        done.setPackage(getPackageName());
        sendBroadcast(done);
    }
}
