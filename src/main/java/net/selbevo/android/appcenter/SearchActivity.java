/*
 * Shows a pull-to-refresh list of school groups loaded from the service, and passes searches and
 * row taps on to other screens. onCreate sets up the row tap handler. If the activity was started
 * by a search, it saves the query as a recent suggestion and opens SearchResultsActivity with it.
 * It then calls getData, which starts GetSchoolGroupDataAsyncTask; that task's onPostExecute
 * replaces itemList, binds it to the list and stops the spinner. A tapped row opens
 * LinkViewActivity when it carries a URL and SearchResultsActivity with its group code when it
 * does not. expandSearch is set from the launching intent in onCreate and read later by
 * onCreateOptionsMenu.
 */
package net.selbevo.android.appcenter;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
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
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.SchoolSearchSuggestionProvider;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Replaced wholesale by the task's list in onPostExecute, and that list is what the adapter is
     * bound to.
     */
    ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
    /**
     * True only when the launching intent's EXTRA_TEXT equals the expand_search string;
     * onCreateOptionsMenu runs after onCreate, so the flag is already set when it is read.
     */
    boolean expandSearch = false;
    /**
     * Assigned in onCreate before the first getData call; the load task clears its refreshing
     * state when it finishes.
     */
    SwipeRefreshLayout swipeLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Home");
        // A transparent drawable as the action bar icon means no icon image is drawn.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        swipeLayout = findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.ds_actionbar_blue);

        itemList = new ArrayList<HashMap<String, String>>();

        // getExtras returns null when the intent carries no extras, so the flag stays false in
        // that case.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String firstShareVal = extras.getString(Intent.EXTRA_TEXT);
            String SHARE_ACTION = getString(R.string.expand_search);
            // Calling equals on the resource string rather than on the extra makes a missing
            // EXTRA_TEXT (null) simply compare false instead of throwing.
            if (SHARE_ACTION.equals(firstShareVal))
            {
                expandSearch = true;
            }
        }

        ListView listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The target comes from the row's R.id.url text, which SimpleAdapter filled from
                // the "url" key, not from a lookup in itemList by position.
                String url = ((TextView) view.findViewById(R.id.url)).getText().toString();
                // An empty URL marks a group row, which opens the results for its code; if the
                // code text is empty too, the tap does nothing.
                if (url.isEmpty()) {
                    String schoolNumber = ((TextView) view.findViewById(R.id.id)).getText().toString();
                    if (!schoolNumber.isEmpty()) {
                        Intent viewIntent = new Intent(getApplicationContext(), SearchResultsActivity.class);
                        viewIntent.putExtra("code", schoolNumber);
                        startActivity(viewIntent);
                    }
                } else {
                    Intent viewIntent = new Intent(getApplicationContext(), LinkViewActivity.class);
                    // Passes this activity's class name as the referrer, with the row's URL in
                    // EXTRA_TEXT.
                    viewIntent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SearchActivity");
                    viewIntent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(viewIntent);
                }
            }
        });

        Intent intent = getIntent();
        // The SearchView's searchable info is taken from this component, so a submitted search
        // comes back here as an ACTION_SEARCH intent.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The raw query is saved before encoding, so the suggestion list shows the text as the
            // user typed it.
            new SearchRecentSuggestions(this, SchoolSearchSuggestionProvider.AUTHORITY, SchoolSearchSuggestionProvider.MODE).saveRecentQuery(query, null);
            // Uri.encode leaves spaces alone because " " is in its allowed set, and they are then
            // turned into "+": for example "math & art" becomes "math+%26+art".
            query = Uri.encode(query, " ").replace(" ", "+");
            Intent mainIntent = new Intent(getApplicationContext(), SearchResultsActivity.class);
            // The key is the search_query string resource, the same key SearchResultsActivity
            // reads the query from.
            mainIntent.putExtra(getString(R.string.search_query), query);
            // onCreate carries on after this call, so the group list below is still set up and
            // loaded.
            startActivity(mainIntent);
        }

        TypedValue typed_value = new TypedValue();
        // Resolves the theme's action bar height, so the refresh spinner's resting position is
        // pushed below the action bar.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, typed_value, true);
        swipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));
        if (!swipeLayout.isEnabled()) {
            swipeLayout.setEnabled(true);
        }
        // Shows the spinner before the first load starts; getData sets it again on every call.
        swipeLayout.setRefreshing(true);
        getData();
    }

    /**
     * Builds the "/schools/groups" URL from the service base URL and API route, pairs it with an
     * Accept header value holding the service version, and hands both to a new
     * GetSchoolGroupDataAsyncTask.
     */
    private void getData()
    {
        swipeLayout.setRefreshing(true);

        String urlStr = getString(R.string.service_url) + getString(R.string.service_api_route) + "/schools/groups";
        List<org.apache.http.NameValuePair> requestParams = new ArrayList<org.apache.http.NameValuePair>();
        requestParams.add(new org.apache.http.message.BasicNameValuePair("Accept", getString(R.string.service_version)));
        // From Honeycomb on, the thread-pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetSchoolGroupDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlStr, requestParams);
        }
        else {
            new GetSchoolGroupDataAsyncTask().execute(urlStr, requestParams);
        }
    }

    @Override
    public void onRefresh() {
        // Called by SwipeRefreshLayout when the user pulls down; getData runs on a new thread, and
        // any exception it throws is printed so that thread ends without crashing the app.
        Thread t = new Thread() {
            public void run() {
                try {
                    getData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        // The search item's action view is the appcompat SearchView declared in the menu resource.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // getSystemService can return null, and in that case the SearchView gets no searchable
        // info.
        if (null != searchManager ) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // The view starts collapsed to its icon, and is expanded below only when the activity was
        // launched with the expand request.
        searchView.setIconifiedByDefault(true);

        if (expandSearch) {
            searchItem.expandActionView();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The logout title is rebuilt each time the menu is prepared: the logout label, a space,
        // then the session user's ID.
        User sessionUser = new SessionUserDAO(getApplicationContext()).getUser();
        MenuItem logoutItem = menu.findItem(R.id.menu_logout);
        logoutItem.setTitle(getString(R.string.action_logout) + ' ' + sessionUser.GetUserID());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home opens MainActivity, EULA opens LinkViewActivity on the eula_url string, and Logout
        // goes through LoginSessionHandler; any other item falls through to the superclass.
        if (id == R.id.menu_home) {
            Intent viewIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(viewIntent);
            return true;
        }
        else if (id == R.id.menu_eula) {
            Intent viewIntent = new Intent(getApplicationContext(), LinkViewActivity.class);
            viewIntent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SearchActivity");
            viewIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
            startActivity(viewIntent);
            return true;
        }
        else if (id == R.id.menu_logout) {
            LoginSessionHandler.Logout(getApplicationContext());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the school groups from the service and fills the list.
     */
    private class GetSchoolGroupDataAsyncTask extends AsyncTask<Object, Void, Void> {
        // Filled off the UI thread and shown in onPostExecute, so the list on screen is never changed
        // from the worker thread.
        ArrayList<HashMap<String, String>> groupList = itemList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... args) {
            // args[0] holds the URL string built in getData.
            ServiceHandler sh = new ServiceHandler();
            //Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(args[0].toString(), ServiceHandler.GET);

            // On a null response only a log line is written, and groupList keeps its starting
            // value, so onPostExecute rebinds the rows already shown.
            if (jsonStr != null) {
                try {
                    JSONArray groups = new JSONArray(jsonStr);

                    // A new list is made only after the response parses as an array, so an
                    // exception later in the loop leaves the rows parsed so far in it, and
                    // onPostExecute still shows them.
                    groupList = new ArrayList<HashMap<String, String>>();

                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject r = groups.getJSONObject(i);

                        // getString throws JSONException if any of these four keys is missing,
                        // which ends the loop at that element.
                        String id = r.getString("code");
                        String url = r.getString("url");
                        String sortOrder = r.getString("sortOrder");
                        String label = r.getString("description");

                        HashMap<String, String> details = new HashMap<String, String>();

                        // These keys line up with the adapter's from-array in onPostExecute;
                        // "sortOrder" is stored but is not one of the keys the adapter binds.
                        details.put("code", id);
                        details.put("url", url);
                        details.put("sortOrder", sortOrder);
                        details.put("description", label);

                        groupList.add(details);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Service unavailable at this time",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // Only the URL is logged; no toast is shown for this case.
                Log.e("ServiceHandler", "Couldn't get any data from the url " + args[0].toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground returns, whether the load succeeded or
            // not, and binds a new adapter each time.
            itemList = groupList;
            /**
             * Updating parsed JSON data into ListView
             * */
            ListAdapter adapter = new SimpleAdapter(
                    SearchActivity.this, itemList, R.layout.list_group_item,
                    new String[]{"code", "url", "description" }, new int[]{R.id.id,
                    R.id.url, R.id.label });

            // The adapter binds code to R.id.id, url to R.id.url and description to R.id.label,
            // and the row tap handler reads R.id.url and R.id.id back from the row.
            ListView lv = findViewById(R.id.list_view);
            lv.setAdapter(adapter);

            // Stops the spinner on every outcome, because onPostExecute runs after both success
            // and failure.
            swipeLayout.setRefreshing(false);
        }

    }


}
