/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which the served firebase-iid
 * (20.0.1) no longer has. A plain Service: each start calls onTokenRefresh() once and stops.
 * The token itself is handled by FirebaseMessagingService.onNewToken (FCMIntentService).
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
