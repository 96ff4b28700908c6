/*
 * Shows the app menu for one school, identified by the "number" intent extra, as a pull-to-refresh
 * list. getData starts an AsyncTask that GETs the school details, reads an optional banner color
 * and the apps array, and builds one row map of Id, Icon, Name and Url per app. onPostExecute
 * installs those rows, colors the action bar and binds a SimpleAdapter. Tapping a row with a
 * non-empty URL opens WebViewActivity with that URL, the school id and the banner color. The
 * options menu offers home, the EULA and logout, and the logout title shows the session user id.
 */
package net.selbevo.android.appcenter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolMenuActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rows for the SimpleAdapter. Each map holds the keys Id, Icon, Name and Url, matching the
     * from-array in onPostExecute, and the whole list is replaced after each successful fetch.
     */
    ArrayList<HashMap<String, String>> itemList;

    SwipeRefreshLayout swipeLayout = null;

    /**
     * Stays empty when the activity starts without extras, and becomes null when extras exist but
     * hold no "number" key, since Bundle.getString returns null then; getData checks for both
     * cases.
     */
    String schoolID = "";
    /**
     * Banner color from the last response, or empty when the response has none; it is passed on to
     * WebViewActivity and parsed into the action bar color.
     */
    String smaColor = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_menu);

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.ds_actionbar_blue);

        itemList = new ArrayList<>();

        if (getIntent().getExtras() == null) {
            schoolID = "";
        } else {
            schoolID = getIntent().getExtras().getString("number");
        }

        ListView listView = findViewById(R.id.list_view);

        // Click event for single list row
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The URL is read back from the row's url TextView, which the SimpleAdapter fills
                // from the Url key, rather than from itemList.
                TextView urlText = view.findViewById(R.id.url);

                String url = urlText.getText().toString();

                // The "No Menu items found" placeholder row has an empty Url, so tapping it does
                // nothing.
                if (!url.equals("")) {
                    Intent nextWebViewIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                    nextWebViewIntent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SchoolMenuActivity");
                    nextWebViewIntent.putExtra(Intent.EXTRA_TEXT, url);
                    nextWebViewIntent.putExtra("number", schoolID);
                    nextWebViewIntent.putExtra("bannerColor", smaColor);

                    startActivity(nextWebViewIntent);
                }
            }
        });

        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize attribute to a dimension resource and converts it to
        // pixels. The spinner is then offset by that height so it appears below the action bar
        // instead of behind it.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
        swipeLayout.setProgressViewOffset(false, 0, actionBarHeight);

        if (!swipeLayout.isEnabled()) {
            swipeLayout.setEnabled(true);
        }

        getData();
    }

    /**
     * Builds the request URL and starts the fetch task. With no school id, only the base URL and
     * API route are used; with schoolID "12", "/schools/12/?details=true&isMobile=true" is
     * appended. On Honeycomb and later the task runs on the thread pool executor.
     */
    private void getData() {
        swipeLayout.setRefreshing(true);
        String url = getString(R.string.service_url) + getString(R.string.service_api_route);

        if (schoolID != null && schoolID.length() > 0) {
            url += "/schools/%@/?details=true&isMobile=true".replace("%@", schoolID);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("Accept", getString(R.string.service_version)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetSchoolMenuResultsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, params);
        } else {
            new GetSchoolMenuResultsAsyncTask().execute(url, params);
        }
    }

    /**
     * Called on pull-down. It runs getData on a new plain thread, and any exception thrown there
     * is only printed.
     */
    @Override
    public void onRefresh() {
        // Refresh items
        Thread thread = new Thread() {
            public void run() {
                try {
                    getData();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    private class GetSchoolMenuResultsAsyncTask extends AsyncTask<Object, Void, Void> {
        // Filled off the UI thread and shown in onPostExecute, so the list on screen is never changed
        // from the worker thread.
        ArrayList<HashMap<String, String>> appRows = itemList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Runs this fetch at the highest thread priority.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a GET request to url and getting response
            String jsonStr = sh.makeServiceCall(params[0].toString(), ServiceHandler.GET);


            // On a null response, the error is logged and a toast is posted through runOnUiThread,
            // because doInBackground does not run on the UI thread. appRows still points at the
            // current itemList, so the old rows, or the placeholder, stay on screen.
            if (jsonStr != null) {
                try {

                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // isNull is true both for a missing key and for a JSON null, and either gives
                    // an empty color.
                    smaColor = (jsonObject.isNull("bannerColor")) ? "" : jsonObject.getString("bannerColor");

                    // The apps value is read as a string and then parsed again as a JSON array.
                    String jsonArrayString = jsonObject.getString("apps");

                    JSONArray appList = new JSONArray(jsonArrayString);

                    // Replaced before the loop, so a refresh replaces the rows. If a JSONException
                    // hits partway through, only the apps parsed so far remain.
                    appRows = new ArrayList<HashMap<String, String>>();

                    // looping through All apps
                    for (int i = 0; i < appList.length(); i++) {
                        JSONObject jsonApplication = appList.getJSONObject(i);

                        // insert "newIcons" before the file name of the icon URL
                        String originalUrl = getString(R.string.service_url) + jsonApplication.getString("Icon");
                        // The icon URL is split on "/" and "newIcons" is inserted before the last
                        // segment. For example, "a/b/icon.png" splits into [a, b, icon.png] and
                        // joins back as "a/b/newIcons/icon.png". The empty piece that split
                        // produces for a "//" in the URL is restored when the pieces are joined.
                        List<String> items = new ArrayList<>(Arrays.asList(originalUrl.split("/")));
                        items.add(items.size() - 1, "newIcons");
                        String allIconSizesUrl = TextUtils.join("/", items);

                        // Temporary hold data from JSON in an Application object
                        Application tempApp = new Application();
                        tempApp.SetApplicationID(jsonApplication.getString("Id"));
                        tempApp.SetName(jsonApplication.getString("Name"));

                        tempApp.SetType(jsonApplication.getString("Type"));
                        tempApp.SetPath(jsonApplication.getString("Url"));
                        tempApp.SetIconURL(allIconSizesUrl);
                        tempApp.SetOrder(jsonApplication.getInt("Order"));

                        // Temporarily hold Application data as a Map
                        HashMap<String, String> application = new HashMap<String, String>();

                        // adding each child node to the map
                        application.put("Id", tempApp.GetApplicationID());
                        // Only Id, the rewritten icon URL, Name and the app path go into the row
                        // map; the keys must match the from-array given to the SimpleAdapter.
                        application.put("Icon", tempApp.GetIconURL());
                        application.put("Name", tempApp.GetName());
                        application.put("Url", tempApp.GetPath());

                        // adding application to item list
                        appRows.add(application);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Couldn't find any items", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The new rows are swapped in here on the UI thread, before the adapter is rebuilt.
            itemList = appRows;

            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null, and Color.parseColor throws
            // IllegalArgumentException on an unrecognized color string; either case lands in the
            // catch and is only logged.
            try {
                actionBar.setTitle("Back");
                actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

                if (!TextUtils.isEmpty(smaColor)) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(smaColor)));
                }

            } catch (Exception e) {
                Log.e("SchoolMenuActivity", "Action bar not available");
            }

            // itemList was empty
            if (itemList.isEmpty()) {
                // Temporarily hold Application data as a Map
                HashMap<String, String> emptyApplication = new HashMap<String, String>();

                // adding each child node to the map
                emptyApplication.put("Id", "");
                emptyApplication.put("Icon", "");
                emptyApplication.put("Name", "No Menu items found");
                emptyApplication.put("Url", "");

                // The placeholder is added to itemList itself, so it stays as the list's only row
                // until a later fetch replaces itemList.
                itemList.add(emptyApplication);
            }

            // Keys map in order to view ids: Id to id, Icon to icon, Name to label and Url to url.
            // A new adapter is built on every fetch.
            ListAdapter adapter = new SimpleAdapter(
                    SchoolMenuActivity.this, itemList,
                    R.layout.list_school_nav_item, new String[]{"Id", "Icon", "Name", "Url"}, new int[]{R.id.id, R.id.icon, R.id.label, R.id.url});

            ListView listView = findViewById(R.id.list_view);
            listView.setAdapter(adapter);

            // Stops the spinner started at the beginning of getData.
            swipeLayout.setRefreshing(false);
        }


    }

    // Create an option menu in the navigation bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_results, menu);

        return true;
    }

    // Update dynamic menu content
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The logout title is rebuilt with the current session user's id each time the menu is
        // prepared.
        User sessionUser = new SessionUserDAO(getApplicationContext()).getUser();
        MenuItem menuItem = menu.findItem(R.id.menu_logout);
        menuItem.setTitle(getString(R.string.action_logout) + " " + sessionUser.GetUserID());

        return true;
    }

    // Navigation bar menu on select
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_home) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }
        if (itemId == R.id.menu_eula) {
            Intent intent = new Intent(getApplicationContext(), LinkViewActivity.class);

            intent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SearchResultsActivity");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
            startActivity(intent);

            return super.onOptionsItemSelected(item);
        }
        if (itemId == android.R.id.home) {
            // The action bar's up arrow behaves the same as the back button.
            super.onBackPressed();
            return true;
        }
        if (itemId == R.id.menu_logout) {
            // Ends the login session through LoginSessionHandler and reports the item as handled.
            LoginSessionHandler.Logout(getApplicationContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
