/*
 * Tests the login screen and token refresh against the stub services. A good sign-in saves the
 * user's session with five apps, writes an icon file and starts the FCM registration service.
 * Wrong or empty credentials show the refusal toast and save no session. The clear buttons empty
 * the fields, and the two links open their pages. A direct Refresh() stores a new token, or clears
 * the session when the refresh token is unknown.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.RefreshTokenAsyncTask;
import net.selbevo.android.appcenter.util.RegisterFCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void signInSavesTheSessionAndSubscribesTheToken() throws Exception {
        LoginActivity login = signIn("jdoe", "secret1");

        assertTrue(login.isFinishing());
        User user = new SessionUserDAO(app()).getUser();
        assertEquals("jdoe", user.GetUserID());
        assertTrue(user.GetIsLogin());
        assertEquals(5, user.GetApplications().size());
        assertEquals("0101", user.GetApplications().get(0).GetAppParameterValueByName("LocNum"));
        // The app icons were fetched during sign-in and written to the app's files directory.
        assertTrue(app().getFileStreamPath("1.png").length() > 0);

        // The first service started after sign-in must be the registration service.
        Intent service = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(RegisterFCMIntentService.class.getName(), service.getComponent().getClassName());
        // Running the intent here sends the subscribe request, whose body must carry the signed-in
        // user's ID.
        Robolectric.buildIntentService(RegisterFCMIntentService.class, service).create().handleIntent();
        assertTrue(servedLine("node POST /api/users/subscribe").contains("\"userId\": \"jdoe\""));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsAreRefused() {
        signIn("jdoe", "nope");
        assertEquals("Sorry, wrong UserID or Password", toast());
        assertEquals("", new SessionUserDAO(app()).getUser().GetUserID());
        // Reset so the second assertion checks the toast from the empty-field attempt, not the one
        // left from the first.
        ShadowToast.reset();
        signIn("", "");
        assertEquals("Sorry, wrong UserID or Password", toast());
        assertFalse(new SessionUserDAO(app()).getUser().GetIsLogin());
    }

    @Test
    public void clearButtonsEmptyTheFieldsAndLinksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText userID = login.findViewById(R.id.userID);
        EditText password = login.findViewById(R.id.password);
        userID.setText("jdoe");
        password.setText("secret1");
        // The test relies on the layout order: each field's parent holds a clear button at index
        // 1, and the form holds the reset link at 3 and the create-account link at 4.
        ViewGroup form = (ViewGroup) userID.getParent().getParent();
        ((ViewGroup) userID.getParent()).getChildAt(1).performClick();
        ((ViewGroup) password.getParent()).getChildAt(1).performClick();
        assertEquals("", userID.getText().toString());
        assertEquals("", password.getText().toString());

        form.getChildAt(3).performClick();
        assertEquals("http://localhost:8765/password-reset.html", lastStarted().getStringExtra(Intent.EXTRA_TEXT));
        form.getChildAt(4).performClick();
        Intent create = lastStarted();
        assertEquals(LinkViewActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("http://localhost:8765/create-account.html", create.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshStoresANewTokenAndAnUnknownRefreshTokenSignsOut() {
        signIn("jdoe", "secret1");
        String token = session().getString(LoginSessionHandler.KEY_TOKEN, "");

        // Refresh is called directly rather than executed as a task, and returns true once a new
        // token is stored.
        assertTrue(new RefreshTokenAsyncTask(app()).Refresh());
        assertNotEquals(token, session().getString(LoginSessionHandler.KEY_TOKEN, ""));
        assertEquals(5, new SessionUserDAO(app()).getUser().GetApplications().size());

        // commit writes at once, so the next Refresh reads the unknown token.
        session().edit().putString(LoginSessionHandler.KEY_REFRESH_TOKEN, "unknown").commit();
        assertFalse(new RefreshTokenAsyncTask(app()).Refresh());
        // A refused refresh leaves an empty user ID in the session.
        assertEquals("", new SessionUserDAO(app()).getUser().GetUserID());
    }
}
