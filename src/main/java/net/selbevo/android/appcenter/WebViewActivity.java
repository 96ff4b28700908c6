/*
 * Shows the page named by EXTRA_TEXT in a WebView under a custom action bar, whose title and
 * optional banner color come from the intent extras. onCreate also reads the referrer, school
 * number, group code, query and back title into fields, and defaults the referrer to
 * MainActivity's class name. InsideWebViewClient sends tel, mailto, sms and PDF links to other
 * apps and loads other http(s) links in place, showing progressDialog while they load.
 * onPageFinished passes the session token wrapper into service pages by calling a JavaScript
 * function, then dismisses the dialog. The left nav text stops the current load and goes back.
 */
package net.selbevo.android.appcenter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Shown in onCreate and again before each in-place link load, and dismissed in onPageFinished.
     */
    ProgressDialog progressDialog;
    String callingActivityClass = "";
    String schoolID = "";
    String groupID = "";
    String searchQuery = "";
    String backTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        // Sets the opening animation pair; onPause sets the matching closing pair.
        overridePendingTransition(R.anim.activity_open_translate_from_bottom, R.anim.activity_close_scale_from_top);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_web_view);
        TextView nav_txt = actionBar.getCustomView().findViewById(R.id.RightNavText);
        // requireNonNull throws NullPointerException if the activity is started without extras, so
        // every caller must supply them; the later getExtras calls depend on this.
        nav_txt.setText(Objects.requireNonNull(getIntent().getExtras()).getString(getString(R.string.web_view_title)));

        final String bannerColor = getIntent().getExtras().getString("bannerColor");
        if (!TextUtils.isEmpty(bannerColor))
        {
            try {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; anything else
                // throws IllegalArgumentException, which is logged and leaves the default banner.
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bannerColor)));
            } catch (IllegalArgumentException e) {
                Log.e("WebViewActivity", "Unknown banner color " + bannerColor);
            }
        }

        WebView myWebView = findViewById(R.id.webview);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAllowContentAccess(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        myWebView.getSettings().setAppCacheEnabled(false);
        // With no cache, every page load goes to the network.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setDomStorageEnabled(true);

        String linkUrl = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
        callingActivityClass = getIntent().getExtras().getString(Intent.EXTRA_REFERRER);
        schoolID = getIntent().getExtras().getString("number");
        groupID = getIntent().getExtras().getString("code");
        searchQuery = getIntent().getExtras().getString(getString(R.string.search_query));
        backTitle = getIntent().getExtras().getString(getString(R.string.school_back_title));

        // A missing or empty referrer falls back to MainActivity's class name.
        if (TextUtils.isEmpty(callingActivityClass))
        {
            callingActivityClass = "net.selbevo.android.appcenter.MainActivity";
        }

        myWebView.loadUrl(linkUrl);
        myWebView.setWebViewClient(new InsideWebViewClient());
    }

    /**
     * Stops any load in progress before taking the normal back action, so the page does not keep
     * loading after the screen closes.
     */
    public void onClickLeftNavText(View view) {
        WebView myWebView = findViewById(R.id.webview);
        myWebView.stopLoading();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale_from_bottom, R.anim.activity_close_translate_from_top);
    }

    /**
     * Compares the text after the last dot exactly with "pdf": a URL ending in "/form.pdf"
     * matches, while "form.PDF" and "form.pdf?x=1" do not.
     */
    private boolean urlIsPDF(@NonNull String url) {
        String[] path_parts = url.split("\\.");
        return path_parts[path_parts.length - 1].equals("pdf");
    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if(url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }
                else if (url.startsWith("mailto:") || url.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                else if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (urlIsPDF(url)) {
                        Uri pdfUri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // setDataAndType replaces the data set by the constructor and adds the PDF
                        // MIME type, so apps that view PDFs can match the intent.
                        intent.setDataAndType(pdfUri, "application/pdf");
                        startActivity(intent);
                    } else {
                        progressDialog.setMessage("Loading...");
                        progressDialog.show();
                        view.loadUrl(url);
                    }
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(WebViewActivity.this, "No app can open this link", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        @Override
        public void onPageFinished(@NonNull WebView myWebView, String url) {
            try {
                SessionUserDAO sessionUserDAO = new SessionUserDAO(getApplicationContext());
                User sessionUser = sessionUserDAO.getUser();
                // The token goes only to pages the service URL check accepts, and only when the
                // session holds a non-empty token wrapper.
                if (!sessionUser.GetTokenWrapper().isEmpty() && LinkViewActivity.isServiceUrl(WebViewActivity.this, url)) {
                    // The wrapper is placed between the parentheses without quotes, so the page
                    // reads it as a JavaScript expression, not as a string.
                    String functionCall = "javascript:" + getString(R.string.function_name_set_token_wrapper) + "(" + sessionUser.GetTokenWrapper() + ")";
                    // evaluateJavascript exists only from KitKat on, so older versions run the
                    // call as a javascript: URL.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        myWebView.loadUrl(functionCall);
                    } else {
                        myWebView.evaluateJavascript(functionCall, null);
                    }
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                Log.e(getPackageName(), "Failed to create JSON object for Web view");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, @NonNull final SslErrorHandler handler, SslError error) {
            // The load stays pending until the user chooses: Cancel calls handler.cancel and shows
            // a toast, and Continue calls handler.proceed.
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
            String message = "You're accessing a page with an invalid certificate. Do you want to continue?";
            builder.setTitle("Invalid/Untrusted certificate");
            builder.setMessage(message);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    Toast.makeText(WebViewActivity.this, "Request cancelled", Toast.LENGTH_LONG).show();
                }
            });
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.show();
        }
    }

}
