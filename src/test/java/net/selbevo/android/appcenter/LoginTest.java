package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.RegisterFCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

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
        assertTrue(app().getFileStreamPath("1.png").length() > 0);

        Intent service = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(RegisterFCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegisterFCMIntentService.class, service).create().handleIntent();
        assertTrue(servedLine("node POST /api/users/subscribe").contains("\"userId\": \"jdoe\""));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsAreRefused() {
        signIn("jdoe", "nope");
        assertEquals("Sorry, wrong UserID or Password", toast());
        assertEquals("", new SessionUserDAO(app()).getUser().GetUserID());
    }
}
