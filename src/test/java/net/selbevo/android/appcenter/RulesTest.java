/*
 * Exercises rules below the screens with data built in the test. It covers the session DAO round
 * trip of apps and their parameters, and notifications stored per signed-in user and split by
 * priority, newest first. It also covers NotificationsHandler's unread count and its lookups of
 * the newest unread and the newest unreceived alert. The last tests check ServiceHandler's error
 * texts for HTTP statuses and how Refresh reacts to 500 versus 401. The HTTP cases stop the stub
 * process and bind a minimal server on its port 8765.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.AppParameter;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.Notification;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.NotificationsHandler;
import net.selbevo.android.appcenter.util.RefreshTokenAsyncTask;
import net.selbevo.android.appcenter.util.SQLiteDatabaseHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTest {

    private User user(String id, Application... apps) {
        User user = new User(id);
        user.SetIsLogin(true);
        user.SetRefreshToken("r-" + id);
        // The past expiry date means any check treats the token as expired.
        user.SetTokenExpireDate("2000-01-01 00:00:00");
        user.SetTokenExpiresIn(0);
        for (Application app : apps) user.AddApplication(app);
        return user;
    }

    /**
     * A non-null locNum adds both LocNum and LocShortName parameters, for example "0101" and
     * "s0101"; null adds none.
     */
    private Application app(String id, String type, String locNum) {
        Application app = new Application(id);
        app.SetName("n" + id);
        app.SetLabel("l" + id);
        app.SetType(type);
        app.SetPath("");
        app.SetIconURL("");
        app.SetOrder(1);
        if (locNum != null) {
            AppParameter param = new AppParameter();
            param.SetName(AppParameter.LOCNUMPARAM_NAME);
            param.SetValue(locNum);
            app.AddAppParameter(param);
            AppParameter shortName = new AppParameter();
            shortName.SetName(AppParameter.LOCSHORTNAMEPARAM_NAME);
            shortName.SetValue("s" + locNum);
            app.AddAppParameter(shortName);
        }
        return app;
    }

    @Test
    public void theSessionKeepsTypeThreeParametersAndNoAppsMeansNone() {
        SessionUserDAO dao = new SessionUserDAO(app());
        dao.updateUser(user("jdoe", app("1", "3", "0101"), app("2", "1", null)));

        List<Application> apps = dao.getUser().GetApplications();
        assertEquals(2, apps.size());
        assertEquals("0101", apps.get(0).GetAppParameterValueByName("LocNum"));
        assertEquals("s0101", apps.get(0).GetAppParameterValueByName("LocShortName"));
        // The app saved without parameters comes back with none.
        assertTrue(apps.get(1).GetAppParameters().isEmpty());

        // Saving a user with no apps clears the list saved before.
        dao.updateUser(user("jdoe"));
        assertTrue(dao.getUser().GetApplications().isEmpty());
    }

    private Notification notification(int id, long seconds, boolean high, boolean read, boolean received) {
        Notification n = new Notification(id, new Date(seconds * 1000), "t" + id, "d", "s", high);
        n.setReadStatus(read);
        n.setReceivedStatus(received);
        return n;
    }

    @Test
    public void storedNotificationsAreKeptPerUserAndPriority() {
        SessionUserDAO dao = new SessionUserDAO(app());
        SQLiteDatabaseHandler db = SQLiteDatabaseHandler.getInstance(app());
        // Each notification belongs to the user in the session when it is added: IDs 1 to 3 go to
        // "a" and ID 4 to "b".
        dao.updateUser(user("a"));
        db.addNotification(notification(1, 100, false, false, false));
        db.addNotification(notification(2, 300, false, false, false));
        db.addNotification(notification(3, 200, true, false, false));
        dao.updateUser(user("b"));
        db.addNotification(notification(4, 400, false, false, false));

        // Seen as "b", only ID 4 is listed, and there is no alert.
        assertEquals(1, db.getMessages().size());
        assertTrue(db.getAlerts().isEmpty());
        dao.updateUser(user("a"));
        // Messages come newest first: ID 2 at 300 seconds precedes ID 1 at 100.
        assertEquals(2, db.getMessages().get(0).getId());
        assertEquals(1, db.getMessages().get(1).getId());
        assertEquals(3, db.getAlerts().get(0).getId());
        dao.updateUser(user(""));
        // A user with an empty ID sees none of the stored notifications.
        assertTrue(db.getMessages().isEmpty());
    }

    @Test
    public void unreadCountAndNewestUnreadAndUnreceivedAlerts() {
        new SessionUserDAO(app()).updateUser(user("a"));
        NotificationsHandler handler = NotificationsHandler.getInstance(app());
        handler.addNotification(notification(1, 100, false, false, false));
        handler.addNotification(notification(2, 200, false, true, false));
        handler.addNotification(notification(3, 300, true, true, false));
        handler.addNotification(notification(4, 400, true, false, true));
        handler.addNotification(notification(5, 250, true, false, false));
        // newestIda holds the highest ID added, 5, even though ID 4 has the latest date.
        assertEquals(5, app().getSharedPreferences(app().getPackageName() + "_preferences", 0).getInt("newestIda", 0));

        // IDs 1, 4 and 5 are unread, giving "3".
        assertEquals("3", handler.getUnreadCount());
        // Of the unread high-priority ones, ID 4 (400 s) is newer than ID 5 (250 s).
        assertEquals(4, handler.getNewestUnreadAlert().getId());
        // ID 3 is unreceived but already read, so only ID 5 qualifies.
        assertEquals(5, handler.getNewestUnreceivedAlert().getId());
        // Alerts come newest first (4, 3, 5), so index 2 is ID 5; once it is read, no alert
        // qualifies.
        Notification last = handler.getAlerts().get(2);
        last.setReadStatus(true);
        handler.updateNotification(last);
        assertNull(handler.getNewestUnreceivedAlert());
        // Deleting ID 4 leaves only read alerts, and ID 1 as the sole unread notification.
        handler.deleteNotification(handler.getAlerts().get(0));
        assertNull(handler.getNewestUnreadAlert());
        assertEquals("1", handler.getUnreadCount());
    }

    /** Stops the stand-in and answers every request on the main service's port with this status. */
    private HttpServer answering(int status) throws Exception {
        stopStandIn();
        // Binding this port works only after the stub process has exited.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void serviceErrorsComeBackAsTexts() throws Exception {
        // Each status maps to its own text, and 403 falls to the general connection error; GET and
        // the REST POST must agree.
        String[][] cases = {{"400", "-Service request invalid: 400"}, {"401", "-Service request not authorized: 401"},
                {"404", "-Service could not be reached: 404"}, {"500", "-Service internal error: 500"},
                {"403", "-Service connection error"}};
        for (String[] c : cases) {
            HttpServer server = answering(Integer.parseInt(c[0]));
            try {
                assertEquals(c[1], new ServiceHandler().makeServiceCall("http://localhost:8765/x", ServiceHandler.GET));
                assertEquals(c[1], new ServiceHandler().makeServiceCallRest("http://localhost:8765/x", ServiceHandler.POST, "{}"));
            } finally {
                server.stop(0);
            }
        }
        // With the last server stopped nothing listens on the port, and the refused connection
        // gives this text.
        assertEquals("-Unable to use system services", new ServiceHandler().makeServiceCall("http://localhost:8765/x", ServiceHandler.GET));
    }

    @Test
    public void aRefreshAnsweredUnauthorizedSignsOutAndAFailingServiceKeepsTheUser() throws Exception {
        SessionUserDAO dao = new SessionUserDAO(app());
        dao.updateUser(user("jdoe"));
        HttpServer server = answering(500);
        try {
            // A 500 leaves the session in place and Refresh still returns true.
            assertTrue(new RefreshTokenAsyncTask(app()).Refresh());
            assertEquals("jdoe", dao.getUser().GetUserID());
        } finally {
            server.stop(0);
        }
        server = answering(401);
        try {
            // A 401 clears the session; the return value is not checked here.
            new RefreshTokenAsyncTask(app()).Refresh();
            assertEquals("", dao.getUser().GetUserID());
        } finally {
            server.stop(0);
        }
    }
}
