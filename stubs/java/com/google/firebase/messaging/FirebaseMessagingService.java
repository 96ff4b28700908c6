// Stand-in for Firebase's FirebaseMessagingService (no Google servers deliver tokens or messages
// here): an android.app.Service whose onNewToken the host calls with a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
