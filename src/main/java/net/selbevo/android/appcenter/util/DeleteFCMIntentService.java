/*
 * Asks the notification backend to unsubscribe this device. The IntentService worker reads the
 * current FCM token and, when one exists, posts it as JSON to the backend's unsubscribe route. The
 * network call runs in an AsyncTask that receives the URL, the HTTP method and the body as an
 * Object array.
 */
package net.selbevo.android.appcenter.util;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import net.selbevo.android.appcenter.R;

public class DeleteFCMIntentService extends IntentService {

    public DeleteFCMIntentService() {
        super("DeleteFCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent arg0) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no token there is nothing to unsubscribe, so the service ends without a request;
        // exceptions while starting the request are caught and dropped.
        if (token != null) {
            try {
                deleteFCMToken(token);
            } catch (Exception e) {

            }
        }

    }

    private void deleteFCMToken(String token) {
        // The body has the form {"fcmToken" : "<token>"}, with the token inserted as is.
        String postString = "{" +
                "\"fcmToken\" : \"" + token + "\"" +
                "}";

        String subSource = "/api/users/unsubscribe";
        String NODE_SERVICE_URL_UNSUBSCRIBE = getString(R.string.node_service_url) + subSource;

        DeleteFCMTokenAsyncTask deleteFCMTokenAsyncTask = new DeleteFCMTokenAsyncTask();
        deleteFCMTokenAsyncTask.execute(NODE_SERVICE_URL_UNSUBSCRIBE, ServiceHandler.POST, postString);


    }

    private class DeleteFCMTokenAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            ServiceHandler sh = new ServiceHandler();

            // Parameter order is fixed: index 0 the URL, index 1 the method as an Integer such as
            // ServiceHandler.POST, index 2 the body.
            Integer method = (Integer) params[1];
            sh.makeServiceCallRest(params[0].toString(), method, params[2].toString());

            return null;
        }

    }

}
