// Stand-in for Firebase's instance id service (a host service, not rebuilt): a plain Service whose
// onTokenRefresh the push stand-in calls when the token changes. No Google service is reached.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
