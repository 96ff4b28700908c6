/*
 * Refreshes the signed-in user's access token against the login service and rewrites the stored
 * session from the reply. The constructor loads the session user from SessionUserDAO once.
 * TokenIsExpired checks that object's expiry date. Refresh builds the refresh form, runs the inner
 * AsyncTask and blocks on get() until it finishes. The background task posts through
 * ServiceHandler, copies the token fields, claims and application list onto that same user object,
 * saves each app icon to private storage, and then stores the user. Refresh reports success by
 * reading the login flag back from the DAO; it does not use the task's return value.
 */
package net.selbevo.android.appcenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.selbevo.android.appcenter.R;
import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.AppParameter;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenAsyncTask {
    private Context context;
    private SessionUserDAO sessionUserDAO;
    /**
     * Loaded once in the constructor, so a session changed elsewhere after that point is not seen
     * here; the inner task writes the refreshed values into this object.
     */
    private User refreshUser;

    public RefreshTokenAsyncTask(Context activityContext)
    {
        context = activityContext;
        sessionUserDAO = new SessionUserDAO(context);
        refreshUser = sessionUserDAO.getUser();
    }

    /**
     * A missing expiry date counts as expired, which forces a refresh. Example: expiry 10:00
     * checked at 10:01 gives before(now) true, so the token is expired; an expiry exactly equal to
     * now is not before it and counts as still valid.
     */
    public boolean TokenIsExpired()
    {
        Date now = new Date();
        Date date = refreshUser.GetTokenExpireDate();
        if(date == null) return true;
        else return date.before(now);
    }

    /**
     * The get() calls wait for the background task, so this method blocks its caller for the whole
     * network round trip and the icon downloads. The task's Boolean result is discarded.
     */
    public boolean Refresh()
    {
        String url = context.getString(R.string.service_url) + context.getString(R.string.service_login_route);

        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // These pairs form the refresh grant: the grant type, the stored refresh token, the client
        // id and the passphrase. ServiceHandler.POST sends them as a url-encoded form body.
        parameters.add(new BasicNameValuePair("grant_type", context.getString(R.string.grant_type_refresh_token)));
        parameters.add(new BasicNameValuePair("refresh_token", refreshUser.GetRefreshToken()));
        parameters.add(new BasicNameValuePair("client_id", context.getString(R.string.service_clientid)));
        parameters.add(new BasicNameValuePair("client_secret", context.getString(R.string.service_passphrase)));
        try
        {
            // From API 11 on, execute() runs tasks one at a time on a single thread, so the thread
            // pool executor is chosen to keep this task from waiting behind other queued
            // AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new RefreshTokenAsyncTask.RefreshAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, parameters).get();
            else
                new RefreshTokenAsyncTask.RefreshAsyncTask().execute(url, parameters).get();
        }
        catch(Exception ex)
        {
            // An exception from get() (interruption or a failure inside the task) marks the
            // session logged out and saves it, so the read below returns false.
            refreshUser.SetIsLogin(false);
            sessionUserDAO.updateUser(refreshUser);
        }
        // The result comes from storage rather than from the task, so it reflects whatever login
        // flag the task or the catch above last saved.
        return sessionUserDAO.getUser().GetIsLogin();
    }

    /**
     * The varargs are positional: args[0] is the URL and args[1] is the ArrayList of
     * NameValuePair. The unchecked cast below depends on that order.
     */
    private class RefreshAsyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... args) {

            boolean responseStatus = true;
            // user is refreshUser itself, so the background writes change the object the outer
            // class holds.
            User user = refreshUser;
            String errorMsg;

            ServiceHandler sh = new ServiceHandler();

            try
            {
                //Making a request to url and getting response
                String urlString = args[0].toString();
                int serviceType = ServiceHandler.POST;
                ArrayList<NameValuePair> params = (ArrayList<NameValuePair>)args[1];
                // ServiceHandler marks failure by returning text that starts with "-", so this
                // prefix check is what separates error strings from JSON bodies.
                String jsonStr = sh.makeServiceCall(urlString, serviceType, params);

                if(!jsonStr.startsWith("-"))
                {
                    JSONObject jsonAuth = null;
                    try {
                        jsonAuth = new JSONObject(jsonStr);
                        // A reply without access_token is a refusal. The error text is taken from
                        // "error", falling back to "message", and the session is saved as logged
                        // out.
                        if(jsonAuth.isNull("access_token"))
                        {
                            errorMsg = jsonAuth.isNull("error") ? "" : jsonAuth.getString("error");
                            if(errorMsg.equals("") && !jsonAuth.isNull("message")) errorMsg = jsonAuth.getString("message");
                            responseStatus = false;
                            user.SetIsLogin(false);
                            sessionUserDAO.updateUser(user);
                        }
                        else
                        {
                            // Optional fields become empty strings. expires_in, claims and apps
                            // have no fallback, so if any of them is missing a JSONException ends
                            // the refresh as failed; setters already called have changed the
                            // in-memory user, but it is not saved.
                            user.SetToken(jsonAuth.getString("access_token"));
                            user.SetTokenWrapper(jsonStr);
                            user.SetRefreshToken(jsonAuth.isNull("refresh_token") ? "" : jsonAuth.getString("refresh_token"));
                            user.SetTokenIssueDate(jsonAuth.isNull("token_issued") ? "" : jsonAuth.getString("token_issued"));
                            user.SetTokenExpireDate(jsonAuth.isNull("token_expires") ? "" : jsonAuth.getString("token_expires"));
                            user.SetTokenExpiresIn(jsonAuth.getInt("expires_in"));
                            user.SetTokenType(jsonAuth.isNull("token_type") ? "" : jsonAuth.getString("token_type"));

                            // The claims are parsed again from the string form of the field. A
                            // missing or malformed value throws into the JSONException branch.
                            JSONObject claims = new JSONObject(jsonAuth.getString("claims"));
                            user.SetUserID(claims.isNull("userName") ? "" : claims.getString("userName"));
                            user.SetPrimaryUserType(claims.isNull("role") ? "" : claims.getString("role"));
                            user.SetSurname(claims.isNull("surname") ? "" : claims.getString("surname"));
                            user.SetGivenname(claims.isNull("givenname") ? "" : claims.getString("givenname"));

                            JSONArray jsonApps = new JSONArray(jsonAuth.getString("apps"));
                            // The old application list is cleared first so the reply fully
                            // replaces it; an app absent from the reply is dropped.
                            user.DeleteApplications();
                            for (int i = 0; i < jsonApps.length(); i++) {
                                JSONObject appObj = jsonApps.getJSONObject(i);

                                // The "newIcons" segment is inserted before the file name.
                                // Example: a joined URL "a/b/icon.png" splits into [a, b,
                                // icon.png]; inserting at index 2 and joining gives
                                // "a/b/newIcons/icon.png".
                                String iconURL = context.getString(R.string.service_url) + appObj.getString("Icon");
                                List<String> items = new ArrayList<String>(Arrays.asList(iconURL.split("/")));
                                items.add(items.size() - 1, "newIcons");
                                String parsedURL = TextUtils.join("/", items);

                                Application application = new Application();
                                application.SetApplicationID(appObj.getString("Id"));
                                application.SetName(appObj.getString("Name"));
                                application.SetLabel(appObj.getString("Label"));
                                application.SetType(appObj.getString("Type"));
                                application.SetPath(appObj.getString("Url"));
                                application.SetIconURL(parsedURL);
                                application.SetOrder(appObj.getInt("Order"));

                                // Save App Icon locally
                                Bitmap bmp = loadImage(application.GetIconURL());
                                FileOutputStream out;
                                try {
                                    // The file is named from the application id plus the
                                    // configured extension and is private to the app. A failure
                                    // here, including a null bitmap, is logged and the loop moves
                                    // on to the next app.
                                    String filename = application.GetApplicationID() + context.getString(R.string.app_icon_extension);
                                    out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                                    try {
                                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    } finally {
                                        out.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("SaveAppIcon", e.getMessage());
                                }

                                application.DeleteAppParameters();
                                // Only apps whose type equals service_app_type3_code (ignoring
                                // case) and that have non-null Parameters get entries. Both LocNum
                                // and LocShortName must exist, or getString throws and the whole
                                // refresh fails.
                                if(context.getString(R.string.service_app_type3_code).equalsIgnoreCase(application.GetType()) && appObj.has("Parameters") && !appObj.isNull("Parameters"))
                                {
                                    JSONObject jsonParameters = new JSONObject(appObj.getString("Parameters"));
                                    AppParameter appParameter = new AppParameter();
                                    appParameter.SetName("LocNum");
                                    appParameter.SetValue(jsonParameters.getString("LocNum"));
                                    application.AddAppParameter(appParameter);

                                    appParameter = new AppParameter();
                                    appParameter.SetName("LocShortName");
                                    appParameter.SetValue(jsonParameters.getString("LocShortName"));
                                    application.AddAppParameter(appParameter);
                                }

                                user.AddApplication(application);
                            }
                            // The login flag and the full user, including the apps, are saved in a
                            // single update, and only after every app has been processed.
                            responseStatus = true;
                            user.SetIsLogin(true);
                            sessionUserDAO.updateUser(user);
                        }
                    }
                    catch (JSONException ex)
                    {
                        responseStatus = false;
                    }
                }
                else  //error - jsonStr is the error message prefixed with "-"
                {
                    // Strips the "-" marker. ServiceHandler's 400 and 401 messages end with their
                    // code, so only those two cases delete the stored session; other errors keep
                    // it.
                    errorMsg = jsonStr.substring(1);
                    if(errorMsg.contains("400") || errorMsg.contains("401"))
                        sessionUserDAO.deleteUser();

                    responseStatus = false;
                }
            }
            catch (Exception ex) {
                // Any other exception also yields false, without changing the login flag.
                responseStatus = false;
            }
            return responseStatus;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
        }

        /**
         * Uses a fresh client per icon and never checks the status; decodeStream gives null for a
         * body that is not an image. The finally block shuts the connection manager down on both
         * the success and the failure path.
         */
        private Bitmap loadImage(String url) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            Bitmap bm = null;
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    bm = BitmapFactory.decodeStream(entity.getContent());
                }
            } catch (Exception e) {
                Log.e("AppIcon", e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return bm;
        }
    }
}
