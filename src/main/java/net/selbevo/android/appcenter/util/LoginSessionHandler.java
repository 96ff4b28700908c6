/*
 * Persists the logged-in user's session in a private SharedPreferences file and rebuilds a User
 * from it. saveLoginSession writes each scalar field under its key and serialises the user's
 * applications into a JSON string of the form {"apps":[...]}, which getLoginSession parses back
 * into Application objects. clearLoginSession and clearApplications overwrite entries with empty
 * defaults instead of removing them, and all three writers commit synchronously through the one
 * Editor made in the constructor. Static helpers open the login screen, Logout also deleting the
 * stored user and starting the FCM unsubscribe service, while DeleteRefreshToken posts the stored
 * refresh token to the server's delete route.
 */
package net.selbevo.android.appcenter.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.selbevo.android.appcenter.LoginActivity;
import net.selbevo.android.appcenter.R;
import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.AppParameter;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler {

    // Shared preferences file name
    public static final String PREF_NAME = "login_session_preferences";
    Context context;
    SharedPreferences pref;

    /**
     * Created once per handler and reused by every writer; each write method ends with commit,
     * which applies all its pending puts together.
     */
    SharedPreferences.Editor editor;
    public static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    public static final String KEY_TOKEN_EXPIRES = "token_expires";
    public static final String KEY_TOKEN_TYPE = "token_type";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_REFRESH_TOKEN = "refreshToken";
    public static final String KEY_TOKEN_ISSUE_DATE = "tokenIssueDate";
    public static final String KEY_TOKEN_EXPIRE_DATE = "tokenExpireDate";
    public static final String KEY_TOKEN_WRAPPER = "token_wrapper";
    public static final String KEY_IS_LOGIN = "isLogin";
    public static final String KEY_KEEP_LOGIN = "keepLogin";
    public static final String KEY_USERID = "userID";
    public static final String KEY_SURNAME = "surname";
    public static final String KEY_GIVENNAME = "givenname";
    public static final String KEY_PRIMARY_USER_TYPE = "primaryUserType";
    public static final String KEY_APPLICATION_SET = "apps";
    public static final String KEY_APPLICATION_PARAM_SET = "Parameters";
    public static final String KEY_APPLICATION_COUNT = "applicationCount";
    /**
     * Pattern used with Locale.US when the token issue and expiry dates are saved as text.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String ERROR_NAME = "error";
    public static final String MESSAGE_NAME = "message";

    public LoginSessionHandler(Context context) {
        this.context = context;
        // Every instance opens the same named file, so separate handlers see each other's
        // committed values.
        pref = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void saveLoginSession(User user) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        editor.putString(KEY_USERID, user.GetUserID());
        editor.putString(KEY_TOKEN_WRAPPER, user.GetTokenWrapper());
        editor.putBoolean(KEY_IS_LOGIN, user.GetIsLogin());
        editor.putBoolean(KEY_KEEP_LOGIN, user.GetKeepLogin());
        editor.putString(KEY_TOKEN, user.GetToken());
        editor.putString(KEY_TOKEN_TYPE, user.GetTokenType());
        editor.putInt(KEY_TOKEN_EXPIRES, user.GetTokenExpiresIn());
        // A null date skips the put, so whatever value an earlier save stored under that key stays
        // in place.
        if (user.GetTokenIssueDate() != null) {
            editor.putString(KEY_TOKEN_ISSUE_DATE, dateFormat.format(user.GetTokenIssueDate()));
        }
        editor.putString(KEY_REFRESH_TOKEN, user.GetRefreshToken());
        if (user.GetTokenExpireDate() != null) {
            editor.putString(KEY_TOKEN_EXPIRE_DATE, dateFormat.format(user.GetTokenExpireDate()));
        }
        editor.putString(KEY_PRIMARY_USER_TYPE, user.GetPrimaryUserType());
        editor.putString(KEY_SURNAME, user.GetSurname());
        editor.putString(KEY_GIVENNAME, user.GetGivenname());
        // With no applications the count is set to 0 and an empty application set is stored.
        int appCount = user.GetApplications().size();
        editor.putInt(KEY_APPLICATION_COUNT, appCount);
        // Cleared first, so a failure while building the JSON below leaves an empty set rather
        // than a list from an earlier save.
        editor.putString(KEY_APPLICATION_SET, "");
        if (user.GetApplications().size() > 0) {
            try {
                JSONArray arrayJSON = new JSONArray();
                for (Application app : user.GetApplications()) {
                    JSONObject appJSON = new JSONObject();
                    appJSON.put("Id", app.GetApplicationID());
                    appJSON.put("Name", app.GetName());
                    appJSON.put("Label", app.GetLabel());
                    appJSON.put("Type", app.GetType());
                    appJSON.put("Url", app.GetPath());
                    appJSON.put("Icon", app.GetIconURL());
                    appJSON.put("Order", app.GetOrder());

                    JSONObject paramsJSON = new JSONObject();
                    // For an app without parameters, toJSONArray(null) yields null and putting
                    // null removes the key, so no Parameters entry is saved; getLoginSession
                    // checks has and isNull before reading it.
                    if (app.GetAppParameters().isEmpty()) {
                        appJSON.put(KEY_APPLICATION_PARAM_SET, paramsJSON.toJSONArray(null));
                    } else {
                        // Only the LocNum and LocShortName parameters are written; any other
                        // parameters of the app are not kept.
                        paramsJSON.put("LocNum", app.GetAppParameterValueByName("LocNum"));
                        paramsJSON.put("LocShortName", app.GetAppParameterValueByName("LocShortName"));
                        appJSON.put(KEY_APPLICATION_PARAM_SET, paramsJSON);
                    }
                    arrayJSON.put(appJSON);
                }
                JSONObject appsJSON = new JSONObject();
                appsJSON.put("apps", arrayJSON);

                editor.putString(KEY_APPLICATION_SET, appsJSON.toString());
            } catch (JSONException e) {
                // On a JSON error only the application set stays empty; the other fields and the
                // count are still committed below.
                Log.wtf("LoginSessionHandler", e.getMessage());
            }
        }
        editor.commit();
    }

    /**
     * Builds a new User from stored values, using "", false or 0 for any missing key. Applications
     * are restored in saved order; on any exception the error is logged and the User is returned
     * as filled so far, which can hold only part of the application list.
     */
    public User getLoginSession() {
        User user = new User();

        try {
            user.SetUserID(pref.getString(KEY_USERID, ""));
            user.SetTokenWrapper(pref.getString(KEY_TOKEN_WRAPPER, ""));
            user.SetKeepLogin(pref.getBoolean(KEY_KEEP_LOGIN, false));
            user.SetIsLogin(pref.getBoolean(KEY_IS_LOGIN, false));
            user.SetToken(pref.getString(KEY_TOKEN, ""));
            user.SetTokenType(pref.getString(KEY_TOKEN_TYPE, ""));
            user.SetTokenExpiresIn(pref.getInt(KEY_TOKEN_EXPIRES, 0));
            user.SetRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
            user.SetTokenIssueDate(pref.getString(KEY_TOKEN_ISSUE_DATE, ""));
            user.SetTokenExpireDate(pref.getString(KEY_TOKEN_EXPIRE_DATE, ""));
            user.SetPrimaryUserType(pref.getString(KEY_PRIMARY_USER_TYPE, ""));
            user.SetSurname(pref.getString(KEY_SURNAME, ""));
            user.SetGivenname(pref.getString(KEY_GIVENNAME, ""));
            // An empty set string means no applications were saved or they were cleared, so
            // parsing is skipped.
            if (!pref.getString(KEY_APPLICATION_SET, "").isEmpty()) {
                JSONObject appsJSON = new JSONObject(pref.getString(KEY_APPLICATION_SET,""));
                // The "apps" value is read back as text and parsed a second time into an array.
                JSONArray appList = new JSONArray(appsJSON.getString("apps"));
                for (int i=0; i<appList.length(); i++) {
                    JSONObject appJSON = appList.getJSONObject(i);

                    Application app = new Application();
                    app.SetApplicationID(appJSON.getString("Id"));
                    app.SetName(appJSON.getString("Name"));
                    app.SetLabel(appJSON.getString("Label"));
                    app.SetType(appJSON.getString("Type"));
                    app.SetPath(appJSON.getString("Url"));
                    app.SetIconURL(appJSON.getString("Icon"));
                    app.SetOrder(appJSON.getInt("Order"));
                    app.DeleteAppParameters();
                    // Parameters are restored only for apps whose Type equals the
                    // service_app_type3_code resource, ignoring case; parameters stored for other
                    // types are not read.
                    if (context.getString(R.string.service_app_type3_code).equalsIgnoreCase(app.GetType())
                            && appJSON.has(KEY_APPLICATION_PARAM_SET)
                            && !appJSON.isNull(KEY_APPLICATION_PARAM_SET)) {
                        // getString returns the nested object as JSON text, which is parsed again;
                        // a missing LocNum or LocShortName throws and ends the restore through the
                        // outer catch.
                        JSONObject appParamsJSON = new JSONObject(appJSON.getString(KEY_APPLICATION_PARAM_SET));

                        AppParameter appParamIdNum = new AppParameter();
                        appParamIdNum.SetName("LocNum");
                        appParamIdNum.SetValue(appParamsJSON.getString("LocNum"));
                        app.AddAppParameter(appParamIdNum);

                        AppParameter appParamIdName = new AppParameter();
                        appParamIdName.SetName("LocShortName");
                        appParamIdName.SetValue(appParamsJSON.getString("LocShortName"));
                        app.AddAppParameter(appParamIdName);

                    }
                    user.AddApplication(app);
                }
            }
        }
        catch (Exception e) {
            Log.wtf("LoginSessionHandler.getLoginSession()", e.getMessage());
        }

        return user;
    }

    /**
     * Writes empty values rather than removing keys, so a later getLoginSession returns the same
     * defaults as for a fresh install and skips the application list.
     */
    public void clearLoginSession() {
        editor.putString(KEY_USERID, "");
        editor.putString(KEY_TOKEN_WRAPPER, "");
        editor.putBoolean(KEY_IS_LOGIN, false);
        editor.putBoolean(KEY_KEEP_LOGIN, false);
        editor.putString(KEY_TOKEN, "");
        editor.putString(KEY_TOKEN_TYPE, "");
        editor.putInt(KEY_TOKEN_EXPIRES, 0);
        editor.putString(KEY_TOKEN_ISSUE_DATE, "");
        editor.putString(KEY_REFRESH_TOKEN, "");
        editor.putString(KEY_TOKEN_EXPIRE_DATE, "");
        editor.putString(KEY_PRIMARY_USER_TYPE, "");
        editor.putString(KEY_SURNAME, "");
        editor.putString(KEY_GIVENNAME, "");
        editor.putInt(KEY_APPLICATION_COUNT, 0);
        editor.putString(KEY_APPLICATION_SET, "");

        editor.commit();
    }

    /**
     * Resets only the application count and list, leaving user and token fields in place.
     */
    public void clearApplications() {
        editor.putInt(KEY_APPLICATION_COUNT, 0);
        editor.putString(KEY_APPLICATION_SET, "");

        editor.commit();

    }

    /**
     * CLEAR_TOP closes the activities above an existing LoginActivity in its task instead of
     * stacking another copy on top.
     */
    public static void Login(Context context) {
        Intent loginActivity = new Intent(context, LoginActivity.class);
        loginActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginActivity);
    }

    /**
     * The stored user is deleted through SessionUserDAO, then the FCM unsubscribe service is
     * started, then the login screen opens; that service takes its token from Firebase, not from
     * the deleted user.
     */
    public static void Logout(Context context) {
        SessionUserDAO userSessionDAO = new SessionUserDAO(context);
        userSessionDAO.deleteUser();

        context.startService(new Intent(context, DeleteFCMIntentService.class));
        Intent loginActivity = new Intent(context, LoginActivity.class);
        loginActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginActivity);
    }

    /**
     * Reads the refresh token from preferences, so it must run before clearLoginSession blanks it;
     * with an empty token no request is made. The POST goes to service_url + service_api_route +
     * service_route_refreshtoken_delete, with the raw token as the body.
     */
    public void DeleteRefreshToken() {
        String REFRESH_TOKEN_DELETE_URL = context.getString(R.string.service_url) + context.getString(R.string.service_api_route) + context.getString(R.string.service_route_refreshtoken_delete);

        String token = pref.getString(KEY_REFRESH_TOKEN, "");
        if (!"".equals(token)) {
            DeleteRefreshTokenAsyncTask deleteRefreshTokenAsyncTask = new DeleteRefreshTokenAsyncTask();
            deleteRefreshTokenAsyncTask.execute(REFRESH_TOKEN_DELETE_URL, ServiceHandler.POST, token);
        }
    }

    /**
     * Runs the request off the main thread; params are the URL, the method as an Integer and the
     * body, in that order, and the response is not used.
     */
    private class DeleteRefreshTokenAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            ServiceHandler sh = new ServiceHandler();

            Integer method = (Integer) params[1];
            sh.makeServiceCallRest(params[0].toString(), method, params[2].toString());

            return null;
        }

    }
}
