/*
 * Drives MainActivity against the stub services. Without a session, it checks that the login
 * starts. With a signed-in user, it checks the five tiles, the unread badge, and that an expired
 * token is refreshed before the tiles show. It also checks that a refused refresh ends the
 * session, and that tile taps and the shared menu start the expected activities and logout
 * requests. home() builds the activity up to resume and then settles, so onResume's background
 * work is done before any assertion.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.Notification;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.DeleteFCMIntentService;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.NotificationsHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without settle, a token refresh or other work started in onResume could still be
        // running.
        settle();
        return main;
    }

    @Test
    public void withoutSessionTheLoginOpens() {
        home();
        assertEquals(LoginActivity.class.getName(), lastStartedClass());
    }

    @Test
    public void signedInUserSeesATilePerAppAndTheUnreadCount() {
        signIn("jdoe", "secret1");
        // Both notifications are added unread, one low and one high priority; the badge counts
        // them together.
        NotificationsHandler.getInstance(app()).addNotification(new Notification(1, new Date(), "A", "a", "S", false));
        NotificationsHandler.getInstance(app()).addNotification(new Notification(2, new Date(), "B", "b", "S", true));

        GridView grid = home().findViewById(R.id.gridview);

        // The stub services return five apps for this user.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("Find a School", rowText(grid, 2, R.id.main_grid_item_text));
        View messages = row(grid, 3);
        assertEquals("Messages", ((TextView) messages.findViewById(R.id.main_grid_item_text)).getText().toString());
        TextView badge = messages.findViewById(R.id.viewBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Only the Messages tile carries a badge; tile 2 keeps it hidden.
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.viewBadge).getVisibility());
        // A token that has not expired must not cause a refresh request, whose body would hold
        // this text.
        assertFalse(served.stream().anyMatch(l -> l.contains("refresh_token\": \"")));
    }

    @Test
    public void anExpiredTokenIsRefreshed() {
        signIn("jdoe", "secret1");
        String token = session().getString(LoginSessionHandler.KEY_TOKEN, "");
        // A past expiry date makes TokenIsExpired true on the next resume.
        session().edit().putString(LoginSessionHandler.KEY_TOKEN_EXPIRE_DATE, "2000-01-01 00:00:00").commit();

        GridView grid = home().findViewById(R.id.gridview);

        servedLine("main POST /token", "\"grant_type\": \"refresh_token\"");
        assertNotEquals(token, session().getString(LoginSessionHandler.KEY_TOKEN, ""));
        assertEquals(5, grid.getAdapter().getCount());
        // Nothing was started at all, so the login did not open after the refresh.
        assertNull(lastStartedClass());
    }

    @Test
    public void aRefusedRefreshOpensTheLogin() {
        signIn("jdoe", "secret1");
        // The stub services do not know this refresh token, so they refuse the refresh.
        session().edit().putString(LoginSessionHandler.KEY_TOKEN_EXPIRE_DATE, "2000-01-01 00:00:00")
                .putString(LoginSessionHandler.KEY_REFRESH_TOKEN, "forgotten").commit();
        // Drains the activities started by sign-in, so the assertion below sees only what home()
        // started.
        lastStarted();

        home();

        assertEquals(LoginActivity.class.getName(), lastStartedClass());
        // The refused refresh leaves an empty user ID in the session.
        assertEquals("", new SessionUserDAO(app()).getUser().GetUserID());
    }

    @Test
    public void aTapOnATileOpensItsApp() {
        signIn("jdoe", "secret1");
        GridView grid = home().findViewById(R.id.gridview);
        // Drains earlier starts so each lastStarted() below returns only the tap's activity.
        lastStarted();

        // Tile 0 is of the school type, tile 1 has an http path, and tile 4's path is an activity
        // class name, so the three taps cover all three branches of openApp.
        tapRow(grid, 0);
        Intent school = lastStarted();
        assertEquals(SchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("0101", school.getStringExtra("number"));
        // The key "schoolBackTitle" is the value of the string resource MainActivity uses as the
        // extra name.
        assertEquals("Home", school.getStringExtra("schoolBackTitle"));

        tapRow(grid, 1);
        Intent web = lastStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8765/portal.html", web.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Portal", web.getStringExtra("webViewTitle"));

        tapRow(grid, 4);
        assertEquals(MessageListActivity.class.getName(), lastStartedClass());
    }

    @Test
    public void menusLeadHomeToTheEulaAndOut() {
        signIn("jdoe", "secret1");
        String refreshToken = session().getString(LoginSessionHandler.KEY_REFRESH_TOKEN, "");
        // The menu is exercised on SearchActivity, whose menu offers home, EULA and logout.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        settle();
        // A bare MenuBuilder lets the test call the menu callbacks without a toolbar.
        MenuBuilder menu = new MenuBuilder(search);
        search.onCreateOptionsMenu(menu);
        search.onPrepareOptionsMenu(menu);
        assertEquals("Logout jdoe", menu.findItem(R.id.menu_logout).getTitle().toString());

        search.onOptionsItemSelected(menu.findItem(R.id.menu_home));
        assertEquals(MainActivity.class.getName(), lastStartedClass());
        search.onOptionsItemSelected(menu.findItem(R.id.menu_eula));
        Intent eula = lastStarted();
        assertEquals(LinkViewActivity.class.getName(), eula.getComponent().getClassName());
        assertEquals("http://localhost:8765/eula.html", eula.getStringExtra(Intent.EXTRA_TEXT));

        search.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
        Intent login = lastStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Logout sends the refresh token read before logging out to the delete endpoint.
        servedLine("main POST /api/refreshtokens/delete", refreshToken);
        User user = new SessionUserDAO(app()).getUser();
        assertEquals("", user.GetUserID());
        assertFalse(user.GetIsLogin());

        Intent service = shadowOf(app()).getNextStartedService();
        // Services started earlier, such as the registration started at sign-in, are skipped until
        // the delete service is found.
        while (!service.getComponent().getClassName().equals(DeleteFCMIntentService.class.getName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        // handleIntent runs the service's work on the test thread, so the unsubscribe request is
        // sent before the next line waits for it.
        Robolectric.buildIntentService(DeleteFCMIntentService.class, service).create().handleIntent();
        assertTrue(servedLine("node POST /api/users/unsubscribe").contains(FirebaseInstanceId.getInstance().getToken()));
    }
}
