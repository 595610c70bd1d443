/*
 * An IntentService that handles start intents one at a time on its single worker thread. For each
 * intent it runs SyncSales.syncFirst5 with "medium" and the app's bitmap cache. On success it
 * records the initial sync in preferences and notifies DbSale watchers. It then always broadcasts
 * completion within the app's package. Last, it raises a notification when the intent carries a
 * new-sale or message push.
 */
package com.dordanor.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.DordaNorApp;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.GcmMessage;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.SyncSales;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.enums.GcmMessageType;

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

    /**
     * The GcmMessage of a push, put by GcmBroadcastReceiver; the run then also tells the user of a
     * new sale or a message.
     */
    public static final String EXTRA_GCM_MESSAGE = "gcm_message";

    public DordaNorService() {
        super("DordaNorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Any exception is caught so the broadcast and notification below still run; the
            // preference is set only when the sync reports success.
            boolean success = SyncSales.syncFirst5("medium", DordaNorApp.getApplication(this).getBitmapCache(), this);
            if (success) {
                PreferencesManager.setPreferenceBoolean("initial_first_five_sync", true, this);
                // This is the URI SaleProvider cursors watch, so loaders on sales requery; cursors
                // of the other providers are not notified.
                getContentResolver().notifyChange(DbSale.CONTENT_URI, null);
            }
        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "sync sales", ex);
            }
        }
        // Sent even when the pull failed, so the intro never waits for a load that will not come
        Intent done = new Intent(INITIAL_LOAD_COMPLETE);
        // Setting the package limits delivery to this app's own receivers.
        done.setPackage(getPackageName());
        sendBroadcast(done);

        // Null when no push came with the start; other message types only cause the sync.
        GcmMessage message = (GcmMessage) intent.getSerializableExtra(EXTRA_GCM_MESSAGE);
        if (message != null && (message.getMessageType() == GcmMessageType.NOTIFY_NEW_SALE
                || message.getMessageType() == GcmMessageType.MESSAGE)) {
            notifyUser(message);
        }
    }

    /**
     * The notification opens the app; its text is the message's data when the push carries one.
     */
    private void notifyUser(GcmMessage message) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist from API 26 on; creating a channel with an existing id does not duplicate
        // it, so this runs on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("sales",
                    getString(R.string.notification_new_sale_starting), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("sales");
        }
        Intent open = new Intent(this, MainActivity.class);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.notification_new_sale_starting))
                .setContentText(message.getData())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        nm.notify(1, builder.getNotification());
    }
}
