/*
 * Shows one tab of stored notifications, either messages or alerts depending on the section number
 * given to newInstance, in a swipe-to-delete list backed by NotificationsHandler. onCreateView
 * binds the list to a CustomListAdapter. onResume and updateUI reload both lists from the handler
 * and push the chosen one into the adapter. A pull-to-refresh starts a background fetch: its
 * AsyncTask parses the returned JSON array, adds each entry through the handler, then calls
 * updateUI once it finishes. Tapping a row marks it read and opens NotificationActivity. Swiping a
 * row and pressing its delete item removes it through the handler and reloads the list.
 */
package net.selbevo.android.appcenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.Notification;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.CustomListAdapter;
import net.selbevo.android.appcenter.util.NotificationsHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key for the tab number. A value of 1 selects messages and any other value selects
     * alerts, as checked in both onCreateView and updateUI.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    CustomListAdapter adapter;
    ArrayList<Notification> messages = new ArrayList<>();
    ArrayList<Notification> alerts = new ArrayList<>();
    /**
     * List that the click and delete listeners index into by row position. onCreateView points it
     * at the messages or alerts list read when the view was built, and updateUI does not reassign
     * it.
     */
    ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * Handler obtained from getInstance. Every read, add, update and delete of notifications in
     * this class goes through it.
     */
    NotificationsHandler nh = NotificationsHandler.getInstance(getActivity());
    private SwipeRefreshLayout swipeLayout = null;

    /**
     * Stores the tab number in the arguments bundle, so getArguments can read it back in
     * onCreateView and updateUI, including after the framework recreates the fragment.
     */
    public static NotificationListFragment newInstance(int sectionNumber) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        Log.d("tabs", Integer.toString(sectionNumber));
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so rows changed while another screen was in front, such as the
        // read status set on tap, show up when the user comes back.
        updateUI();

    }

    /**
     * Re-reads both lists from the handler and gives the adapter a new ArrayList copy of this
     * tab's list, so the adapter never holds the handler's own list object. The adapter is created
     * in onCreateView, so that method must have run before this one.
     */
    public void updateUI() {
        messages = nh.getMessages();
        alerts = nh.getAlerts();

        // Section 1 shows messages; every other section number falls through to alerts.
        if (getArguments().getInt(ARG_SECTION_NUMBER) == 1)
            adapter.updateAdapter(new ArrayList<>(messages));
        else
            adapter.updateAdapter(new ArrayList<>(alerts));

        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_notification_list, container, false);
        swipeLayout = rootView.findViewById(R.id.swipe_container2);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.ds_actionbar_blue);

        messages = nh.getMessages();
        alerts = nh.getAlerts();

        final SwipeMenuListView listView = rootView.findViewById(R.id.listView);

        // Unlike updateUI, this assigns the handler's list itself rather than a copy, and the
        // adapter below is built on that same list.
        if (getArguments().getInt(ARG_SECTION_NUMBER) == 1)
            notifications = messages;
        else
            notifications = alerts;

        adapter = new CustomListAdapter(getActivity(), notifications);
        listView.setAdapter(adapter);

        // Each swipe menu gets exactly one item, a red delete button 200 wide. Because it is the
        // first item added, its index is 0, which is the case the click listener below handles.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xEA, 0x42,
                        0x1E)));
                // set item width
                deleteItem.setWidth(200);
                // set item title
                deleteItem.setTitle("DELETE");
                // set item title fontsize
                deleteItem.setTitleSize(16);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        listView.setMenuCreator(creator);
// listener item click event
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the position of the pressed item inside the swipe menu; only the delete
                // item at 0 has an action.
                switch (index) {
                    case 0:
                        // delete
                        Notification currentNotification = notifications.get(position);
                        // Removes the row's notification through the handler, then reloads so the
                        // adapter drops the deleted row.
                        nh.deleteNotification(currentNotification);
                        updateUI();
                        break;
                }
                return false;
            }
        });

// set SwipeListener
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            // Opens the row's menu as soon as a swipe begins, rather than waiting for the swipe to
            // finish.
            @Override
            public void onSwipeStart(int position) {
                // swipe start
                listView.smoothOpenMenu(position);
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        // Click event for single list row
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // position indexes the notifications field, which is the list chosen when the view
                // was built.
                Notification currentNotification = notifications.get(position);

                Intent intent = new Intent(getActivity(), NotificationActivity.class);

                // Marks the notification read and saves the change through the handler before the
                // detail screen opens; the Notification object itself travels to
                // NotificationActivity as the "notification" extra.
                currentNotification.setReadStatus(true);

                nh.updateNotification(currentNotification);

                // Pass all data rank
                intent.putExtra("notification", currentNotification);

                startActivity(intent);
            }
        });

        Log.d("tabs", "tab changed");


        return rootView;
    }

    /**
     * Called by the SwipeRefreshLayout when the user pulls down. It runs getNotifications on a new
     * plain thread, and any exception thrown there is only printed.
     */
    @Override
    public void onRefresh() {
// Refresh items
        Thread thread = new Thread() {
            public void run() {
                try {
                    getNotifications();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Builds the fetch URL for the session user and starts the fetch task. The last id is read
     * from shared preferences under the newest_id string with the user id appended, defaulting to
     * 0 when no value is stored. For example, user "42" with a stored id of 17 gives the base URL,
     * the API route, then "/messages/receiver/42/id/17".
     */
    private void getNotifications() {
        swipeLayout.setRefreshing(true);
        String url = getString(R.string.node_service_url) + getString(R.string.service_api_route);
        User user = new SessionUserDAO(getActivity()).getUser();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int id = sharedPrefs.getInt(getString(R.string.newest_id) + user.GetUserID(), 0);

        // %U is replaced by the user id and %D by the stored newest id.
        String replaceText = "/messages/receiver/%U/id/%D";
        url += replaceText.replace("%U", user.GetUserID()).replace("%D", Integer.toString(id));


        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("Accept", getString(R.string.service_version)));

        // On Honeycomb and later, the task runs on the thread pool executor, so it runs alongside
        // other AsyncTasks instead of queueing behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetNotificationsListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, params);
        } else {
            new GetNotificationsListAsyncTask().execute(url, params);
        }
    }

    /**
     * A GET request and JSON parsing run in doInBackground, and each parsed notification is stored
     * through the handler; onPostExecute, on the UI thread, reloads the list and stops the refresh
     * spinner.
     */
    private class GetNotificationsListAsyncTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a GET request to url and getting response
            String jsonStr = sh.makeServiceCall(params[0].toString(), ServiceHandler.GET);

            // A null body, or one starting with "-", counts as no data and is only logged;
            // onPostExecute still runs and reloads the unchanged lists.
            if (jsonStr != null && !jsonStr.startsWith("-")) {
                try {
                    // Expects a top-level JSON array of objects. This local variable hides the
                    // fragment's notifications field inside this block.
                    JSONArray notifications = new JSONArray(jsonStr);


                    // looping through all notifications
                    for (int i = 0; i < notifications.length(); i++) {
                        // getInt and getString throw JSONException when a field is missing. That
                        // abandons the remaining entries, but entries already added to the handler
                        // stay.
                        JSONObject notification = notifications.getJSONObject(i);

                        // gets the JSON object
                        int id = notification.getInt("Id");
                        String title = notification.getString("Title");
                        String message = notification.getString("Message");

                        // converts UTC string to Date object
                        Date notificationDate = new Date();
                        // Parses year-month-day, a literal T, then the time with milliseconds and
                        // no zone suffix, read as UTC. If parsing fails, notificationDate keeps
                        // the current time from new Date().
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            notificationDate = sdf.parse(notification.getString("Date"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Only the exact, case-sensitive string "high" sets priority; any other
                        // value, including "High", leaves it false.
                        Boolean priority = false;
                        if (notification.getString("Priority").equals("high"))
                            priority = true;

                        // The sender is always the fixed string "MDCPS", whatever the JSON holds.
                        Notification n = new Notification(id, notificationDate, title, message, "MDCPS", priority);

                        nh.addNotification(n);
                    }


                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Reloads from the handler so newly added notifications appear, then hides the spinner
            // started in getNotifications.
            updateUI();

            swipeLayout.setRefreshing(false);
        }
    }

}
