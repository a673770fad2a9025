// Stand-in for Firebase's messaging service (a host service, not rebuilt): a plain Service; the
// push stand-in delivers a message by calling onMessageReceived. No Google service is reached.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
