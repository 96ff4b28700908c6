/*
 * Logs a user in to the service with a user ID and password and stores the result in the session
 * user. attemptLogin builds the token request form and runs LoginAsyncTask. The task posts the
 * form, parses the token response with its claims and app list, and saves each app icon to a
 * private file. onPostExecute closes the wait dialog, marks the user as logged in or not and saves
 * the user through SessionUserDAO; on success it also finishes the screen and starts FCM
 * registration. The user loaded in onCreate is shared with the task. Password reset and account
 * creation open in LinkViewActivity.
 */
package net.selbevo.android.appcenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.AppParameter;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.RegisterFCMIntentService;
import net.selbevo.android.appcenter.util.ServiceHandler;
import net.selbevo.android.appcenter.util.TrustedSSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via user ID/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null while a login runs; attemptLogin returns early in that case, so a second tap during
     * a request does nothing.
     */
    private LoginAsyncTask loginAsyncTask = null;
    private EditText userIDView;
    private EditText passwordView;
    /**
     * Error text set by doInBackground and shown in a toast by onPostExecute; an empty value
     * becomes "Login failed".
     */
    private String serviceResponseMessage = "";
    /**
     * Session user loaded in onCreate; doInBackground fills in its tokens, claims and apps, and
     * onPostExecute or onCancelled saves it.
     */
    private User user;
    private SessionUserDAO sessionUserDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.action_bar);

        sessionUserDAO = new SessionUserDAO(getApplicationContext());
        user = sessionUserDAO.getUser();
        // Set up the login form.
        userIDView = findViewById(R.id.userID);
        passwordView = findViewById(R.id.password);

        passwordView.setTypeface(Typeface.DEFAULT);

        Button mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        sessionUserDAO.updateUser(user);
    }


    /**
     * Builds an OAuth 2 password-grant form (grant_type, username, password, client_id,
     * client_secret) for the service URL plus the login route. The URL and the form list are
     * handed to the task as params[0] and params[1]. The field values are sent as typed, with no
     * local checks.
     */
    public void attemptLogin() {
        if (loginAsyncTask != null) {
            return;
        }

        // Reset errors.
        userIDView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String userID = userIDView.getText().toString();

        String password = passwordView.getText().toString();

        loginAsyncTask = new LoginAsyncTask();

        String url = getString(R.string.service_url);
        url += getString(R.string.service_login_route);

        ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
        dataToSend.add(new BasicNameValuePair("grant_type", getString(R.string.grant_type_password)));
        dataToSend.add(new BasicNameValuePair("username", userID));
        dataToSend.add(new BasicNameValuePair("password", password));
        dataToSend.add(new BasicNameValuePair("client_id", getString(R.string.service_clientid)));
        dataToSend.add(new BasicNameValuePair("client_secret", getString(R.string.service_passphrase)));


        // On API 11 and later the thread-pool executor lets the task run alongside other
        // AsyncTasks; older devices use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loginAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, dataToSend);
        else
            loginAsyncTask.execute(url, dataToSend);

    }


    public class LoginAsyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Non-cancelable wait dialog, shown in onPreExecute and closed in onPostExecute or
         * onCancelled.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setMessage(getString(R.string.prompt_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            // Starts as true; each failure path below sets it to false, and success needs a
            // non-null access_token.
            boolean loginSuccessful = true;

            ServiceHandler serviceHandler = new ServiceHandler();
            String serviceResponse = "";

            try {

                String urlString = params[0].toString(); // URL to call
                ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) params[1];

                serviceResponse = serviceHandler.makeServiceCall(urlString, ServiceHandler.POST, nameValuePairs);

                //if response starts with "-" then its an error response
                if (!serviceResponse.startsWith("-")) {

                    try {
                        JSONObject serviceResponseObject = new JSONObject(serviceResponse);

                        // isNull is true both for a missing key and for a JSON null.
                        loginSuccessful = serviceResponseObject.isNull("access_token") ? false : true;

                        if (loginSuccessful) {
                            user.SetToken(serviceResponseObject.getString("access_token"));
                            // The whole raw response is kept as the token wrapper, which
                            // LinkViewActivity later passes to service pages as a script argument.
                            user.SetTokenWrapper(serviceResponse);
                            user.SetRefreshToken(serviceResponseObject.isNull("refresh_token") ? "" : serviceResponseObject.getString("refresh_token"));
                            user.SetTokenIssueDate(serviceResponseObject.isNull("token_issued") ? "" : serviceResponseObject.getString("token_issued"));
                            user.SetTokenExpireDate(serviceResponseObject.isNull("token_expires") ? "" : serviceResponseObject.getString("token_expires"));
                            // getInt throws JSONException if expires_in is missing, and that fails
                            // the whole login with "Login parsing error".
                            user.SetTokenExpiresIn(serviceResponseObject.getInt("expires_in"));
                            user.SetTokenType(serviceResponseObject.isNull("token_type") ? "" : serviceResponseObject.getString("token_type"));

                            // getString returns the field as text whether it holds a string or a
                            // nested object, so the text is parsed again here; a missing claims or
                            // apps field also ends in the JSONException branch.
                            JSONObject claims = new JSONObject(serviceResponseObject.getString("claims"));
                            user.SetUserID(claims.isNull("userName") ? "" : claims.getString("userName"));
                            user.SetPrimaryUserType(claims.isNull("role") ? "" : claims.getString("role"));
                            user.SetSurname(claims.isNull("surname") ? "" : claims.getString("surname"));
                            user.SetGivenname(claims.isNull("givenname") ? "" : claims.getString("givenname"));

                            JSONArray appArray = new JSONArray(serviceResponseObject.getString("apps"));
                            // Clears the stored apps so that each successful login replaces the
                            // list rather than adding to it.
                            user.DeleteApplications();

                            for (int i = 0; i < appArray.length(); i++) {
                                JSONObject appObject = appArray.getJSONObject(i);
                                Application app = new Application();

                                String appIconURL = getString(R.string.service_url) + appObject.getString("Icon");
                                String appIconURLNew;

                                List<String> appIconURLSections = new ArrayList<String>(Arrays.asList(appIconURL.split("/")));
                                appIconURLSections.add(appIconURLSections.size() - 1, "newIcons");

                                // join
                                appIconURLNew = TextUtils.join("/", appIconURLSections);

                                app.SetApplicationID(appObject.getString("Id"));
                                app.SetName(appObject.getString("Name"));
                                app.SetLabel(appObject.getString("Label"));
                                app.SetType(appObject.getString("Type"));
                                app.SetPath(appObject.getString("Url"));
                                app.SetIconURL(appIconURLNew);
                                app.SetOrder(appObject.getInt("Order"));

                                //Load the appIcon and save it locally
                                Bitmap appIcon = loadImage(app.GetIconURL());

                                try {
                                    // The icon is saved in the app's private files directory as
                                    // the application ID plus the configured extension;
                                    // MODE_PRIVATE replaces any earlier file with that name.
                                    String fileName = app.GetApplicationID() + getString(R.string.app_icon_extension);
                                    FileOutputStream outStream = LoginActivity.this.openFileOutput(fileName, Context.MODE_PRIVATE);
                                    try {
                                        appIcon.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                    } finally {
                                        // The finally block closes the stream even if compress
                                        // throws.
                                        outStream.close();
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                    Log.e("SaveAppIcon", e.getMessage());
                                }

                                //Process application parameters (specific to app type 3)
                                app.DeleteAppParameters();

                                // Parameters are rebuilt only for apps whose Type equals the
                                // type-3 code, ignoring case; after the delete call, other types
                                // are left without parameters.
                                if(getString(R.string.service_app_type3_code).equalsIgnoreCase(app.GetType())) {
                                    if(appObject.has("Parameters") && !appObject.isNull("Parameters")) {
                                        // Once Parameters is present, LocNum and LocShortName are
                                        // both required, and a missing one fails the login through
                                        // JSONException.
                                        JSONObject paramsObject = new JSONObject(appObject.getString("Parameters"));
                                        AppParameter locNum = new AppParameter();
                                        locNum.SetName("LocNum");
                                        locNum.SetValue(paramsObject.getString("LocNum"));
                                        app.AddAppParameter(locNum);

                                        AppParameter locShortName = new AppParameter();
                                        locShortName.SetName("LocShortName");
                                        locShortName.SetValue(paramsObject.getString("LocShortName"));
                                        app.AddAppParameter(locShortName);
                                    }
                                }

                                user.AddApplication(app);

                            }

                        }
                        else {
                            loginSuccessful = false;
                            // This is a parsed response with no access_token; its message comes
                            // from "error", falling back to "message".
                            serviceResponseMessage = serviceResponseObject.isNull("error") ? "" : serviceResponseObject.getString("error");

                            if (serviceResponseMessage.equals("")) {
                                serviceResponseMessage = serviceResponseObject.isNull("message") ? "" : serviceResponseObject.getString("message");
                            }

                        }
                    } catch (JSONException je) {
                        loginSuccessful = false;
                        serviceResponseMessage = "Login parsing error";
                    }
                } else {
                    //Error occurred
                    loginSuccessful = false;
                    // The code treats a leading "-" as the error marker and drops it; text ending
                    // in 400 or 401 is then treated as bad credentials.
                    serviceResponseMessage = serviceResponse.substring(1);
                    if (serviceResponseMessage.endsWith("400") || serviceResponseMessage.endsWith("401")) {
                        serviceResponseMessage = "Sorry, wrong UserID or Password";

                        //reset local token
                        sessionUserDAO.deleteUser();
                        // After the stored user is deleted, it is reloaded, so later steps and the
                        // save in onPostExecute work on the reloaded object.
                        user = sessionUserDAO.getUser();
                    }
                }

            } catch (Exception e) {
                loginSuccessful = false;
                // Any other exception, including one from the service call itself, reports "Unable
                // to Login".
                serviceResponseMessage = "Unable to Login";
            }

            return loginSuccessful;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Cleared first so that a new attempt can start once this one has ended.
            loginAsyncTask = null;

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("Login Activity Dismiss", e.getMessage());
            } finally {
                dialog = null;
            }


            if (success) {
                // finish() only schedules closing, so the user is still marked and saved below
                // before the screen goes away.
                finish();
                user.SetIsLogin(true);

                //service to register the FCM token
                Intent intent = new Intent(getApplicationContext(), RegisterFCMIntentService.class);
                // FCM token registration starts only after a successful login.
                startService(intent);


            } else {
                user.SetIsLogin(false);

                if (serviceResponseMessage.equals("")) {
                    serviceResponseMessage = "Login failed";
                }

                // Hides the keyboard from both fields, shows the message, then puts focus on the
                // password field for another try.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(userIDView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

                Toast.makeText(getApplicationContext(), serviceResponseMessage, Toast.LENGTH_SHORT).show();
                passwordView.requestFocus();
            }
            // Saves the user on both paths, along with the login flag and any token and app data
            // set in doInBackground.
            sessionUserDAO.updateUser(user);
        }

        @Override
        protected void onCancelled() {
            // Follows the failure path of onPostExecute: it clears the task, marks the user as
            // logged out, saves the user and closes the dialog.
            loginAsyncTask = null;
            user.SetIsLogin(false);
            sessionUserDAO.updateUser(user);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Fetches the image with the client from TrustedSSLSocketFactory.getNewHttpClient and
         * decodes the body. It returns null when there is no body, the request throws, or the data
         * cannot be decoded as an image. The connection manager is shut down in every case, so
         * each call uses its own client.
         */
        Bitmap loadImage(String urlString) {

            DefaultHttpClient httpclient = TrustedSSLSocketFactory.getNewHttpClient();
            Bitmap mBitmap = null;
            try {
                HttpResponse response = httpclient.execute(new HttpGet(urlString));
                HttpEntity imgEntity = response.getEntity();
                if (imgEntity != null) {
                    mBitmap = BitmapFactory.decodeStream(imgEntity.getContent());
                }

            } catch (Exception e) {
                Log.e("AppIcon", e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return mBitmap;
        }
    }


    public void onClickUserIDClear(View v) {
        EditText userID = findViewById(R.id.userID);
        userID.setText("");
    }

    public void onClickPasswordClear(View v) {
        EditText password = findViewById(R.id.password);
        password.setText("");
    }

    /**
     * Opens the fixed password reset URL in LinkViewActivity through goToUrl.
     */
    public void onClickPasswordReset(View v) {
        goToUrl(getString(R.string.password_reset_url));
    }

    /**
     * Opens the fixed account creation URL the same way.
     */
    public void onClickCreateAccount(View v) {
        goToUrl(getString(R.string.create_account_url));
    }

    private void goToUrl(String url) {
        // The URL goes in EXTRA_TEXT, which LinkViewActivity loads, and this class's name goes in
        // EXTRA_REFERRER as the caller. No title extra is set, so the title view there shows empty
        // text.
        Intent intent = new Intent(getApplicationContext(), LinkViewActivity.class);
        intent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.LoginActivity");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);

    }


}
