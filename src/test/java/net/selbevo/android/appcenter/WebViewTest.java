/*
 * Robolectric tests of the two web screens and of the board WebView on a school page. open hands a
 * page URL to a screen in EXTRA_TEXT and returns its WebView. The tests take the WebViewClient
 * from Robolectric's shadow and call its callbacks directly. They check that the sign-in script is
 * evaluated only for localhost:8765 pages, that non-web links go to other apps, and that a
 * certificate error asks before proceeding.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebViewTest extends AppTest {

    private WebView open(Class<? extends Activity> screen, String url) {
        Intent intent = new Intent(app(), screen).putExtra(Intent.EXTRA_TEXT, url);
        // Both web screens use the id webview, unlike the school page's webView.
        return Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.webview);
    }

    @Test
    public void linkViewLoadsThePageHandsServicePagesTheTokenAndGoesBack() {
        signIn("jdoe", "secret1");
        WebView view = open(LinkViewActivity.class, "http://localhost:8765/portal.html");
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertEquals("http://localhost:8765/portal.html", shadowOf(view).getLastLoadedUrl());
        // A finished page on another host gets no script; a localhost:8765 page gets
        // setTokenWrapper with a JSON object whose first key is access_token.
        client.onPageFinished(view, "http://example.org/");
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        client.onPageFinished(view, "http://localhost:8765/portal.html");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("javascript:setTokenWrapper({\"access_token\""));

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:3055550101"));
        assertEquals("tel:3055550101", lastStarted().getDataString());
        // From here on, Robolectric throws ActivityNotFoundException for an Intent that no
        // activity resolves, so the market link finds no app and the screen must answer with its
        // toast.
        shadowOf(app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals("No app can open this link", toast());
        LinkViewActivity activity = (LinkViewActivity) view.getContext();
        // The handler accepts a null View and finishes the screen.
        activity.onClickLeftNavText(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewHandsLinksToTheirApps() {
        signIn("jdoe", "secret1");
        WebView view = open(WebViewActivity.class, "http://localhost:8765/portal.html");
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onPageFinished(view, "http://example.org/");
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        client.onPageFinished(view, "http://localhost:8765/portal.html");
        // WebViewActivity's script carries the user name given to signIn, here "jdoe".
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("\"userName\": \"jdoe\""));
        client.shouldOverrideUrlLoading(view, "mailto:office@northside.example");
        assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
        // Once a mailto link is handed off, the loading dialog must not be left showing.
        assertFalse(((WebViewActivity) view.getContext()).progressDialog.isShowing());
        client.shouldOverrideUrlLoading(view, "http://localhost:8765/menu.pdf");
        assertEquals("application/pdf", lastStarted().getType());
        client.shouldOverrideUrlLoading(view, "sms:3055550101");
        assertEquals("sms:3055550101", lastStarted().getDataString());
    }

    @Test
    public void aCertificateErrorAsksAndContinueProceeds() {
        SchoolActivity school = Robolectric.buildActivity(SchoolActivity.class,
                new Intent(app(), SchoolActivity.class).putExtra("number", "0202")).setup().get();
        settle();
        WebView[] views = {open(LinkViewActivity.class, "https://localhost:8765/"),
                open(WebViewActivity.class, "https://localhost:8765/"), school.findViewById(R.id.webView)};
        for (WebView view : views) {
            // A one-element array lets the anonymous handler record the call.
            boolean[] proceeded = {false};
            SslErrorHandler handler = new SslErrorHandler() {
                @Override
                public void proceed() {
                    proceeded[0] = true;
                }
            };
            // The SslError is null, so each client must show its prompt without it.
            shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, null);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> proceeded[0]);
            // Clears the latest dialog, so the next view's prompt is the one checked.
            ShadowDialog.reset();
        }
    }
}
