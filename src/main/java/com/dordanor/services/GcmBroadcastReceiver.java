/*
 * Turns each incoming push into a service start. The message extra and collapse key are packed
 * into a GcmMessage and handed to DordaNorService, which syncs and may notify. onReceive itself
 * does no work, as a receiver runs on the main thread and must return quickly.
 */
package com.dordanor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordanor.beans.GcmMessage;
import com.dordanor.core.util.GcmUtil;

/**
 * Receives GCM pushes (declared in the manifest for com.google.android.c2dm.intent.RECEIVE). The
 * payload's "message" extra and the collapse key, which names the GcmMessageType, become a
 * GcmMessage that DordaNorService handles off the main thread.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmMessage message = new GcmMessage(intent.getStringExtra(GcmUtil.EXTRA_MESSAGE),
                intent.getStringExtra("collapse_key"));

        Intent service = new Intent(context, DordaNorService.class);
        // The service reads this back with getSerializableExtra, so GcmMessage must stay
        // Serializable.
        service.putExtra(DordaNorService.EXTRA_GCM_MESSAGE, message);
        context.startService(service);
    }
}
