/*
 * Shows a web page in a WebView screen opened by an intent. onCreate reads the title, an optional
 * banner colour, the URL and caller details from the intent extras, then configures the WebView,
 * shows a loading dialog and loads the URL. A WebViewClient steers what happens next: links that
 * are not http or https go to other apps, and when a page finishes loading on the service host,
 * the stored session user's token wrapper is handed to a page script and the dialog is closed. The
 * left nav tap stops loading and goes back.
 */
package net.selbevo.android.appcenter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;

public class LinkViewActivity extends AppCompatActivity {

    /**
     * Created and read again on every page finish, so the token sent to the page reflects the
     * session as stored at that moment.
     */
    SessionUserDAO sessionUserDAO;
    /**
     * Dismissed by onPageFinished only if it is still showing, so later page loads leave it alone.
     */
    ProgressDialog progressDialog;
    User user;
    /**
     * Caller class name taken from EXTRA_REFERRER; it falls back to MainActivity's name when the
     * extra is absent or empty.
     */
    String callingActivityClass = "";
    /**
     * These empty defaults are overwritten in onCreate, and become null when an extra is missing,
     * because Bundle.getString returns null for absent keys.
     */
    String schoolID = "";
    String groupID = "";
    String notificationID = "";
    String searchQuery = "";
    String backSchoolTitle = "";
    String backMessageTitle = "";
    String backTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        //Slide up from bottom animation
        overridePendingTransition(R.anim.activity_open_translate_from_bottom, R.anim.activity_close_scale_from_top);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.action_bar_web_view);
        TextView tVRightNavText = actionBar.getCustomView().findViewById(R.id.RightNavText);
        // getExtras() is dereferenced with no check, so the activity needs an extras bundle; the
        // title's key is itself a string resource.
        tVRightNavText.setText(getIntent().getExtras().getString(getString(R.string.web_view_title)));

        String bannerColor = getIntent().getExtras().getString("bannerColor");

        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for anything else; an empty or missing extra keeps the theme's
        // bar colour.
        if(!TextUtils.isEmpty(bannerColor)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bannerColor)));
        }

        final WebView webView = findViewById(R.id.webview);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Together with the cache mode below, every load is fetched from the network rather than
        // from a cached copy.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Support HTML5 Local Storage.
        webView.getSettings().setDomStorageEnabled(true);

        // The page to open, passed to loadUrl as the last step of onCreate.
        String url = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
        this.callingActivityClass = getIntent().getExtras().getString(Intent.EXTRA_REFERRER);
        this.schoolID = getIntent().getExtras().getString("number");
        this.groupID = getIntent().getExtras().getString("code");
        this.notificationID = getIntent().getExtras().getString("notificationId");
        this.searchQuery = getIntent().getExtras().getString(getString(R.string.search_query));
        this.backTitle = getIntent().getExtras().getString(getString(R.string.school_back_title));
        this.backMessageTitle = getIntent().getExtras().getString(getString(R.string.message_back_title));

        if(TextUtils.isEmpty(this.callingActivityClass)) {
            this.callingActivityClass = "net.selbevo.android.appcenter.MainActivity";
        }

        // Shown before the client is set and the load starts, so it covers the first page load.
        progressDialog = new ProgressDialog(LinkViewActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        webView.setWebViewClient(new WebViewClient() {

            // Returning true means this method handled the link; returning false lets the WebView
            // load http and https pages itself. For example, a "mailto:" or "tel:" link is sent to
            // ACTION_VIEW, and a toast appears if no app can take it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If its not an http or https request let the device handle the link.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(LinkViewActivity.this, "No app can open this link", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    sessionUserDAO = new SessionUserDAO(getApplicationContext());
                    user = sessionUserDAO.getUser();

                    // LoginActivity stores the raw JSON login response as the token wrapper, so it
                    // is placed unquoted as an object literal inside a call to the function named
                    // by the resource. For example, the wrapper {"access_token":"x"} gives
                    // fn({"access_token":"x"}). This only happens when isServiceUrl matches.
                    if(!user.GetTokenWrapper().isEmpty() && isServiceUrl(LinkViewActivity.this, url)) {
                        view.evaluateJavascript("javascript:" + getString(R.string.function_name_set_token_wrapper) + "(" + user.GetTokenWrapper() + ")", null);
                    }

                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
                catch(Exception e) {
                    // Any exception here, including a null user or wrapper, is logged and
                    // swallowed; if it is thrown before the dismiss, the loading dialog stays up.
                    Log.e(LinkViewActivity.this.getPackageName(), "Failed to create JSON object for Web view");
                }
            }

            // The load waits until the user picks a button: Cancel calls handler.cancel and shows
            // a toast, and Continue calls handler.proceed so the page keeps loading.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(LinkViewActivity.this);
                builder.setTitle("Invalid/Untrusted certificate");
                builder.setMessage("You're accessing a page with an invalid certificate. Do you want to continue?");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        Toast.makeText(LinkViewActivity.this,"Request cancelled",Toast.LENGTH_LONG).show();
                    }
                });

                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.show();
            }
        });

        webView.loadUrl(url);
    }

    static boolean isServiceUrl(Context context, String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri service = Uri.parse(context.getString(R.string.service_url));
        Uri page = Uri.parse(pageUrl);
        return service.getHost() != null && service.getHost().equalsIgnoreCase(page.getHost())
                && service.getScheme() != null && service.getScheme().equalsIgnoreCase(page.getScheme());
    }

    /**
     * Tap handler for the left nav text; the pending load is stopped before the back action closes
     * the screen.
     */
    public void onClickLeftNavText(View v) {
        WebView webView = findViewById(R.id.webview);
        webView.stopLoading();

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Plays the slide-down transition on every pause, the reverse of the slide-up set in
        // onCreate.
        super.onPause();
        //Slide down activity animation
        overridePendingTransition(R.anim.activity_open_scale_from_bottom, R.anim.activity_close_translate_from_top);
    }

}
