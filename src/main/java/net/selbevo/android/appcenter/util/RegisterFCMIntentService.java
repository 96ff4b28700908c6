/*
 * Reads the device's current Firebase messaging token and posts it, with the session user's id, to
 * the notification service's subscribe route. onHandleIntent runs on the IntentService worker
 * thread and skips a null token. The request itself goes through an AsyncTask that calls
 * ServiceHandler.makeServiceCallRest and ignores the reply.
 */
package net.selbevo.android.appcenter.util;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import net.selbevo.android.appcenter.R;
import net.selbevo.android.appcenter.dao.SessionUserDAO;

public class RegisterFCMIntentService extends IntentService {

    public RegisterFCMIntentService() {
        super("RegisterFCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String token = FirebaseInstanceId.getInstance().getToken();

        if (token != null) {
            try {
                // Any exception while building or starting the request is swallowed, so a failed
                // registration leaves no log.
                sendRegistrationToServer(token);
            } catch (Exception e) {
            }
        }
    }

    private void sendRegistrationToServer(String token) {
        SessionUserDAO sessionUserDAO = new SessionUserDAO(getApplicationContext());
        String userId = sessionUserDAO.getUser().GetUserID();

        // The JSON is built by concatenation, so the token and the user id go into it unescaped.
        String json = "{\"fcmToken\":\"" + token +"\",\"userId\":\"" + userId + "\"}";

        String url = getString(R.string.node_service_url) + "/api/users/subscribe";

        // The arguments are positional: URL, method code, body. doInBackground reads them by index
        // and unboxes args[1] to int.
        new UpdateFCMTokenAsyncTask().execute(url, ServiceHandler.POST, json);
    }

    private class UpdateFCMTokenAsyncTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... args) {
            ServiceHandler sh = new ServiceHandler();

            String urlString = args[0].toString();
            int serviceType = (int) args[1];
            String json = args[2].toString();

            sh.makeServiceCallRest(urlString, serviceType, json);

            return null;
        }
    }
}
