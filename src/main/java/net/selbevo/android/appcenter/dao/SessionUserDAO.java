/*
 * Implements UserDAO by forwarding every call to one LoginSessionHandler built from the given
 * Context, so user data is read from and written to that handler's stored login session rather
 * than held in this object.
 */
package net.selbevo.android.appcenter.dao;

import android.content.Context;

import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;

public class SessionUserDAO implements UserDAO {

    LoginSessionHandler loginSessionHandler;

    public SessionUserDAO(Context context) {
        loginSessionHandler = new LoginSessionHandler(context);
    }

    @Override
    public User getUser() {
        return loginSessionHandler.getLoginSession();
    }

    @Override
    public void updateUser(User user) {
        loginSessionHandler.saveLoginSession(user);
    }

    @Override
    public void deleteUser() {
        // Removes the refresh token first, then clears the rest of the stored login session.
        loginSessionHandler.DeleteRefreshToken();
        loginSessionHandler.clearLoginSession();
    }

    @Override
    public void deleteApplications() {
        loginSessionHandler.clearApplications();
    }
}
