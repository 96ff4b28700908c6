/*
 * Stores notifications in a local SQLite table, one row per notification, tagged with the session
 * user's id. One process-wide instance from getInstance owns the open helper. The read methods
 * split rows by the priority column, 0 for messages and 1 for alerts, newest first. The insert and
 * update methods stamp the current user id from SessionUserDAO on each row. onUpgrade drops and
 * recreates the table, so stored rows are lost on a version change.
 */
package net.selbevo.android.appcenter.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.Notification;
import net.selbevo.android.appcenter.model.User;

public class SQLiteDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Created lazily; getInstance is synchronized, so two threads making the first call
     * concurrently still build just one helper.
     */
    private static SQLiteDatabaseHandler sInstance;

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "NotificationsDB";

    // Notifications table name
    private static final String TABLE_NAME = "Notifications";

    // Notifications Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "date";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SENDER = "sender";
    private static final String KEY_HIGHPRIORITY = "priority";
    private static final String KEY_READ = "read";
    private static final String KEY_RECEIVED = "received";
    private static final String KEY_USERID = "userid";
    private static final String[] COLUMNS = {KEY_ID, KEY_DATE, KEY_TITLE, KEY_DESCRIPTION, KEY_SENDER, KEY_HIGHPRIORITY, KEY_READ, KEY_RECEIVED};

    /**
     * Holds the application context from getInstance; each query uses it to build a SessionUserDAO
     * and read the current user.
     */
    Context context;

    public static synchronized SQLiteDatabaseHandler getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new SQLiteDatabaseHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static factory method "getInstance()" instead.
     */
    private SQLiteDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes 0 to 7 that getMessages and getAlerts read by
        // position. Inserting a column before userid would shift them.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " // autoincrement primary key
                + KEY_DATE + " INTEGER, "
                + KEY_TITLE + " TEXT, "
                + KEY_DESCRIPTION + " TEXT, "
                + KEY_SENDER + " TEXT, "
                + KEY_HIGHPRIORITY + " INTEGER, "
                + KEY_READ + " INTEGER, "
                + KEY_RECEIVED + " INTEGER, "
                + KEY_USERID + " TEXT "
                + ")";
        // create table
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
    }

    /**
     * Same columns, but with a plain INTEGER PRIMARY KEY and no IF NOT EXISTS, so it throws if the
     * table already exists. It is meant to follow deleteTable.
     */
    public void createTable() {
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, " // primary key
                + KEY_DATE + " INTEGER, "
                + KEY_TITLE + " TEXT, "
                + KEY_DESCRIPTION + " TEXT, "
                + KEY_SENDER + " TEXT, "
                + KEY_HIGHPRIORITY + " INTEGER, "
                + KEY_READ + " INTEGER, "
                + KEY_RECEIVED + " INTEGER, "
                + KEY_USERID + " TEXT "
                + ")";
        // create table
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        //create fresh table
        onCreate(db);
    }

    /**
     * Deletes by id alone, with no user filter, and closes the database afterwards.
     */
    public void deleteOne(Notification notification) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_NAME,
                KEY_ID + " = ?",
                new String[]{String.valueOf(notification.getId())});

        // 3. close
        db.close();
    }

    /**
     * Drops the table without recreating it; reads and inserts fail until createTable runs.
     */
    public void deleteTable() {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Returns an empty list when there is no user id; otherwise it returns the rows stored for
     * that user.
     */
    public List<Notification> getMessages() {
        SessionUserDAO sessionUserDAO = new SessionUserDAO(context);
        User user = sessionUserDAO.getUser();
        String userid = user.GetUserID();

        if(userid.equals("")) return new ArrayList<Notification>();
        else {
            List<Notification> notifications = new LinkedList<Notification>();

            // priority = 0 selects ordinary messages. The user id is bound as a parameter, and
            // date DESC puts the newest first.
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE priority = 0 AND " + KEY_USERID + " = ? ORDER BY date DESC";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{userid});

            if (cursor.moveToFirst()) {
                do {
                    Notification notification = new Notification();
                    // Each value is read as a string and parsed, so a NULL in the id, date or a
                    // flag column makes the parse throw. Flags map any nonzero value to true:
                    // stored 1 gives true, 0 gives false.
                    notification.setId(Integer.parseInt(cursor.getString(0)));
                    notification.setUnixDate(Long.parseLong(cursor.getString(1)));
                    notification.setTitle(cursor.getString(2));
                    notification.setDescription(cursor.getString(3));
                    notification.setSender(cursor.getString(4));

                    notification.setPriority(Integer.parseInt(cursor.getString(5)) == 0 ? false : true);
                    notification.setReadStatus(Integer.parseInt(cursor.getString(6)) == 0 ? false : true);
                    notification.setReceivedStatus(Integer.parseInt(cursor.getString(7)) == 0 ? false : true);

                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
            // Only the cursor is closed here; the database stays open, unlike in the write
            // methods.
            cursor.close();
            return notifications;
        }
    }

    public List<Notification> getAlerts() {
        SessionUserDAO sessionUserDAO = new SessionUserDAO(context);
        User user = sessionUserDAO.getUser();
        String userid = user.GetUserID();

        if(userid.equals("")) return new ArrayList<Notification>();
        else {
            List<Notification> notifications = new LinkedList<Notification>();

            // priority = 1 selects alerts; the rest matches getMessages.
            String query = "SELECT  * FROM " + TABLE_NAME + " WHERE priority = 1 AND " + KEY_USERID + " = ? ORDER BY date DESC";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{userid});

            if (cursor.moveToFirst()) {
                do {
                    Notification notification = new Notification();
                    notification.setId(Integer.parseInt(cursor.getString(0)));
                    notification.setUnixDate(Long.parseLong(cursor.getString(1)));
                    notification.setTitle(cursor.getString(2));
                    notification.setDescription(cursor.getString(3));
                    notification.setSender(cursor.getString(4));

                    notification.setPriority(Integer.parseInt(cursor.getString(5)) == 0 ? false : true);
                    notification.setReadStatus(Integer.parseInt(cursor.getString(6)) == 0 ? false : true);
                    notification.setReceivedStatus(Integer.parseInt(cursor.getString(7)) == 0 ? false : true);

                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return notifications;
        }
    }

    /**
     * The id comes from the caller rather than from AUTOINCREMENT. db.insert returns -1 instead of
     * throwing on a constraint failure, such as a duplicate id, and that result is ignored.
     */
    public void addNotification(Notification notification) {
        SessionUserDAO sessionUserDAO = new SessionUserDAO(context);
        User user = sessionUserDAO.getUser();
        String userid = user.GetUserID();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ID, notification.getId());
        values.put(KEY_DATE, notification.getUnixDate());
        values.put(KEY_TITLE, notification.getTitle());
        values.put(KEY_DESCRIPTION, notification.getDescription());
        values.put(KEY_SENDER, notification.getSender());
        values.put(KEY_HIGHPRIORITY, notification.getPriority());
        values.put(KEY_READ, notification.getReadStatus());
        values.put(KEY_RECEIVED, notification.getReceivedStatus());
        values.put(KEY_USERID, userid);

        db.insert(TABLE_NAME,
                null,
                values);

        // The next getWritableDatabase call on the singleton reopens the database.
        db.close();
    }

    /**
     * Rewrites every column except id, including userid, so the row is reassigned to the current
     * session user. The return value is the number of rows changed, 0 when the id is not present.
     */
    public int updateNotification(Notification notification) {
        SessionUserDAO sessionUserDAO = new SessionUserDAO(context);
        User user = sessionUserDAO.getUser();
        String userid = user.GetUserID();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_DATE, notification.getUnixDate());
        values.put(KEY_TITLE, notification.getTitle());
        values.put(KEY_DESCRIPTION, notification.getDescription());
        values.put(KEY_SENDER, notification.getSender());
        values.put(KEY_HIGHPRIORITY, notification.getPriority());
        values.put(KEY_READ, notification.getReadStatus());
        values.put(KEY_RECEIVED, notification.getReceivedStatus() );
        values.put(KEY_USERID, userid);

        // 3. update
        int i = db.update(TABLE_NAME, //table
                values, // column/value
                KEY_ID + " = ?", // selections
                new String[]{String.valueOf(notification.getId())}); //selection args

        // 4. close
        db.close();

        return i;

    }
}
