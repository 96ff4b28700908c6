/*
 * Lists schools either for one group code or for a search query, fetched from the service into a
 * pull-to-refresh list. onCreate reads the "code" and search_query extras into groupID and
 * searchQuery, and getData picks the endpoint from them, the group code taking precedence.
 * GetSchoolSearchResultsAsyncTask parses each school's number and name, and its onPostExecute
 * shows either a failure toast, a placeholder row, or a count toast before binding the list.
 * Tapping a row whose number is not empty opens SchoolActivity with that number, this screen's
 * code and query, and a back title.
 */
package net.selbevo.android.appcenter;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.List;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeLayout = null;
    /**
     * Replaced by the task's results list in onPostExecute.
     */
    ArrayList<HashMap<String, String>> itemList;
    /**
     * Sent to SchoolActivity under the school_back_title key.
     */
    static final String THIS_COME_BACK_TITLE = "Results";
    /**
     * Bundle.getString returns null for an absent key, so groupID and searchQuery can end up null,
     * which getData checks for.
     */
    String groupID = "";
    String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Search");
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.ds_actionbar_blue);

        itemList = new ArrayList<HashMap<String, String>>();

        Bundle extras = getIntent().getExtras();
        // Without extras both values stay empty, and getData then requests the full "/schools"
        // list.
        if (extras == null) {
            groupID = "";
            searchQuery = "";
        } else {
            groupID = extras.getString("code");
            searchQuery = extras.getString(getString(R.string.search_query));
        }

        ListView listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // R.id.id is bound from "number"; the placeholder row's number is "", so tapping
                // it does nothing.
                String schoolNumber = ((TextView) view.findViewById(R.id.id)).getText().toString();
                if (!schoolNumber.equals(""))
                {
                    Intent viewIntent = new Intent(getApplicationContext(), SchoolActivity.class);
                    viewIntent.putExtra("number", schoolNumber);
                    viewIntent.putExtra("code", groupID);
                    viewIntent.putExtra(getString(R.string.search_query), searchQuery);
                    viewIntent.putExtra(getString(R.string.school_back_title), THIS_COME_BACK_TITLE);
                    startActivity(viewIntent);
                }
            }
        });

        TypedValue typed_value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, typed_value, true);
        swipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));
        if (!swipeLayout.isEnabled()) {
            swipeLayout.setEnabled(true);
        }
        swipeLayout.setRefreshing(true);
        getData();
    }

    private void getData()
    {
        swipeLayout.setRefreshing(true);

        // Group code first, then query, then everything: with groupID "" and searchQuery
        // "math+art" the path is "/schools/search/?value=math+art&isMobile=true&details=true".
        String urlStr = getString(R.string.service_url) + getString(R.string.service_api_route);
        if (groupID != null && groupID.length() > 0)
        {
            // The "%@" marker is replaced by the code as it stands, with no encoding applied here.
            urlStr += "/schools/groups/%@".replace("%@", groupID);
        }
        else if (searchQuery != null && searchQuery.length() > 0)
        {
            // The query is inserted unchanged; when it comes from SearchActivity it is already
            // encoded there.
            urlStr += "/schools/search/?value=%@&isMobile=true&details=true".replace("%@", searchQuery);
        }
        else
        {
            urlStr += "/schools";
        }
        List<org.apache.http.NameValuePair> requestParams = new ArrayList<org.apache.http.NameValuePair>();
        requestParams.add(new org.apache.http.message.BasicNameValuePair("Accept", getString(R.string.service_version)));
        // From Honeycomb on, the thread-pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetSchoolSearchResultsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlStr, requestParams);
        }
        else {
            new GetSchoolSearchResultsAsyncTask().execute(urlStr, requestParams);
        }
    }

    @Override
    public void onRefresh() {
        // Called on pull-down; getData runs on a new thread, and any exception it throws is only
        // printed.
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
        getMenuInflater().inflate(R.menu.search_results, menu);
        // Returning true shows the inflated menu; this menu has no SearchView to set up.
        return true;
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
        if (id == R.id.menu_home) {
            Intent viewIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(viewIntent);
            return true;
        }
        else if (id == R.id.menu_eula) {
            // Besides the EULA URL, the group code and query are passed along too, and the
            // superclass result is returned instead of true.
            Intent viewIntent = new Intent(getApplicationContext(), LinkViewActivity.class);
            viewIntent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SearchResultsActivity");
            viewIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
            viewIntent.putExtra("code", groupID);
            viewIntent.putExtra(getString(R.string.search_query), searchQuery);
            startActivity(viewIntent);
            return super.onOptionsItemSelected(item);
        }
        else if (id == android.R.id.home) {
            Intent viewIntent = new Intent(getApplicationContext(), SearchActivity.class);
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
     * Loads the matching schools from the service and fills the list.
     */
    private class GetSchoolSearchResultsAsyncTask extends AsyncTask<Object, Void, Void> {
        // Filled off the UI thread and shown in onPostExecute, so the list on screen is never changed
        // from the worker thread. A failed request leaves it empty.
        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        /**
         * Stays null on success; when set, onPostExecute shows it as a toast instead of the count
         * or the placeholder row.
         */
        String failure = null;

        @Override
        protected Void doInBackground(Object... args) {

            // Raises this worker thread's priority to the maximum for the request and parsing.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            ServiceHandler sh = new ServiceHandler();
            //Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(args[0].toString(), ServiceHandler.GET);

            // A null response is reported as no schools found, and the list stays empty.
            if (jsonStr != null) {
                try {
                    JSONArray schoolResults = new JSONArray(jsonStr);

                    for (int i = 0; i < schoolResults.length(); i++) {
                        JSONObject r = schoolResults.getJSONObject(i);

                        // getString throws JSONException when "number" or "name" is missing, which
                        // ends the loop at that element.
                        String id           = r.getString("number");
                        CharSequence label  = r.getString("name");

                        HashMap<String, String> details = new HashMap<String, String>();

                        details.put("number", id);
                        details.put("name", label.toString());

                        results.add(details);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Drops the rows parsed before the failing element, so a partial list is never
                    // shown with the error toast.
                    results.clear();
                    failure = "Service unavailable at this time";
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                failure = "Couldn't find any of those schools";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Three outcomes: a failure toast over an empty list, a single placeholder row when
            // nothing matched, or a count toast.
            itemList = results;
            if (failure != null)
            {
                Toast.makeText(getApplicationContext(), failure, Toast.LENGTH_LONG).show();
            }
            else if (itemList.isEmpty())
            {
                // The placeholder's empty number makes the tap handler ignore this row.
                HashMap<String, String> details = new HashMap<String, String>();

                details.put("number", "");
                details.put("name", "No schools like that were found");

                itemList.add(details);
            }
            else
            {
                // For example, 3 parsed rows give the toast "3 schools found".
                Toast.makeText(getApplicationContext(),
                        itemList.size() + " schools found",
                        Toast.LENGTH_LONG).show();
            }

            /**
             * Updating parsed JSON data into ListView
             * */
            ListAdapter adapter = new SimpleAdapter(
                    SearchResultsActivity.this, itemList, R.layout.list_school_item,
                    new String[]{"number", "", "name", "number"}, new int[]{R.id.id,
                    R.id.url, R.id.label, R.id.sub_label});

            // The adapter above binds number to both R.id.id and R.id.sub_label, and its "" key
            // matches no map entry, so SimpleAdapter leaves R.id.url blank.
            ListView lv = findViewById(R.id.list_view);
            lv.setAdapter(adapter);

            // Stops the spinner on every outcome, because onPostExecute runs after both success
            // and failure.
            swipeLayout.setRefreshing(false);
        }
    }
}
