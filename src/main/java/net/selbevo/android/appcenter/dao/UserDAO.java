/*
 * Contract for reading, saving and clearing the current user and its applications.
 */
package net.selbevo.android.appcenter.dao;

import net.selbevo.android.appcenter.model.User;

public interface UserDAO {
    User getUser();
    void updateUser(User user);
    void deleteUser();
    void deleteApplications();

}
