/*
 * Keeps in-memory lists of messages and alerts backed by SQLiteDatabaseHandler and shared through
 * a single process-wide instance. Each add, update or delete writes to SQLite first and then
 * reloads both lists, so after those calls the lists match what the database returns. Queries such
 * as getUnreadCount read only the in-memory lists, which stay empty until the first load.
 */
package net.selbevo.android.appcenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import net.selbevo.android.appcenter.R;
import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.Notification;

public class NotificationsHandler {

    private static NotificationsHandler mInstance;
    public Context context;
    private ArrayList<Notification> messages;
    private ArrayList<Notification> alerts;

    protected NotificationsHandler(Context activity) {
        context = activity;
    }

    /**
     * The first caller's context is kept for the life of the instance and contexts passed later
     * are ignored; the lock covers creation only, not later list access.
     */
    public static synchronized NotificationsHandler getInstance(Context activity) {
        if (mInstance == null) {
            mInstance = new NotificationsHandler(activity);
            mInstance.alerts = new ArrayList<>();
            mInstance.messages = new ArrayList<>();
        }
        return mInstance;
    }

    public void loadNotificationsFromSqlite() {
        SQLiteDatabaseHandler handler = SQLiteDatabaseHandler.getInstance(context);
        // Fresh copies replace both lists, so lists obtained earlier from getMessages or getAlerts
        // keep their old contents.
        getInstance(context).messages = new ArrayList<>(handler.getMessages());
        getInstance(context).alerts = new ArrayList<>(handler.getAlerts());
    }

    public void addNotification(Notification object) {
        SQLiteDatabaseHandler.getInstance(context).addNotification(object);

        //- set inserted id in shared preferences
        int newId = object.getId();
        String userId = (new SessionUserDAO(context)).getUser().GetUserID();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The id read from the object after the insert is stored per user under the newest_id
        // string followed by the user ID, so user 42 gets the prefix plus "42".
        editor.putInt(context.getString(R.string.newest_id) + userId, newId);
        editor.apply();

        loadNotificationsFromSqlite();
    }

    public void updateNotification(Notification object) {
        SQLiteDatabaseHandler.getInstance(context).updateNotification(object);
        loadNotificationsFromSqlite();
    }

    public void deleteNotification(Notification object) {
        SQLiteDatabaseHandler.getInstance(context).deleteOne(object);
        loadNotificationsFromSqlite();
    }

    /**
     * Returns the first unread alert in the order the database handler loaded them, or null when
     * the list is empty or every alert is read.
     */
    public Notification getNewestUnreadAlert() {
        Notification notification = null;

        for (Notification n : alerts) {
            if (!n.getReadStatus()) {
                notification = n;
                break;
            }
        }

        return notification;
    }

    public Notification getNewestUnreceivedAlert() {
        Notification notification = null;

        for (Notification n : alerts) {
            // Both flags must be false, so an alert already received but still unread is skipped.
            if (!n.getReceivedStatus() && !n.getReadStatus()) {
                notification = n;
                break;
            }
        }

        return notification;
    }

    public String getUnreadCount() {
        int count = 0;
        for (Notification n : alerts) {
            if (!n.getReadStatus()) {
                count++;
            }
        }
        for (Notification n : messages) {
            if (!n.getReadStatus()) {
                count++;
            }
        }
        // Returned as text, which ImageAdapter compares with "0" to decide on the badge; two
        // unread alerts and one unread message give "3".
        return Integer.toString(count);
    }

    public ArrayList<Notification> getMessages() {
        return messages;
    }

    public ArrayList<Notification> getAlerts() {
        return alerts;
    }
}
