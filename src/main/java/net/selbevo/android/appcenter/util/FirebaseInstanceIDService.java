/*
 * Reacts to a refreshed FCM token by starting RegisterFCMIntentService, but only while the stored
 * session user is logged in; otherwise the new token is only logged.
 */
package net.selbevo.android.appcenter.util;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import net.selbevo.android.appcenter.dao.SessionUserDAO;

public class FirebaseInstanceIDService extends FirebaseMessagingService {


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("test", "Refreshed token: " + token);
        boolean isUserLogin = (new SessionUserDAO(this)).getUser().GetIsLogin();
        if (!isUserLogin) {
            return;
        }

        Intent i = new Intent(this, RegisterFCMIntentService.class);
        startService(i);
    }

}
