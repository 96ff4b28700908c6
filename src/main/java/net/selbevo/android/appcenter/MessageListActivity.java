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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's push notifications; a swipe reloads them and a tap opens one in
 * MessageActivity.
 */
public class MessageListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	ArrayList<HashMap<String, String>> itemList;
	private SwipeRefreshLayout swipeLayout = null;
	/**
	 * Passed to MessageActivity as its action bar title.
	 */
	static final String THIS_COME_BACK_TITLE = "Messages";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_list);

		ActionBar ab = this.getSupportActionBar();

		ab.setTitle("Home");
		ab.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		swipeLayout = findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.ds_actionbar_blue);

		itemList = new ArrayList<HashMap<String, String>>();
		ListView lv = findViewById(R.id.list_view);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				// getting values from selected ListItem
				TextView tv = view.findViewById(R.id.id);

				String notificationId = tv.getText().toString();

				// The "no messages" placeholder row has an empty id, so tapping it opens nothing.
				if (!notificationId.equals("")) {
					Intent in = new Intent(getApplicationContext(), MessageActivity.class);
					in.putExtra("notificationId", notificationId);
					in.putExtra(getString(R.string.message_back_title), THIS_COME_BACK_TITLE);
					startActivity(in);
				}

			}
		});

		// Pushes the refresh spinner down by the action bar height so the bar does not cover it.
		TypedValue typed_value = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, typed_value, true);
		swipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));
		if (!swipeLayout.isEnabled())
			swipeLayout.setEnabled(true);
		swipeLayout.setRefreshing(true);
		getData();
	}

	private void getData() {
		swipeLayout.setRefreshing(true);
		String baseURL = this.getString(R.string.service_url) + this.getString(R.string.service_api_route);
		User user = new SessionUserDAO(this.getApplicationContext()).getUser();

		String path = "/users/%@/pushnotifications".replace("%@", user.GetUserID());

		String sURL = baseURL + path;

		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("Accept", this.getString(R.string.service_version)));

		// Calling async task to get json
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new GetMessageListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sURL, parms);
		else
			new GetMessageListAsyncTask().execute(sURL, parms);
	}

	/**
	 * Async task class to get json by making HTTP call
	 */
	private class GetMessageListAsyncTask extends AsyncTask<Object, Void, Void> {
		// Filled off the UI thread and shown in onPostExecute, so the list on screen is never changed
		// from the worker thread.
		ArrayList<HashMap<String, String>> messageList = itemList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Only itm[0], the URL, is read here.
		 */
		@Override
		protected Void doInBackground(Object... itm) {
			// Creating service handler class instance
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(itm[0].toString(), ServiceHandler.GET);

			// A response that can't be read leaves itemList as it was, so the rows already on screen stay.
			if (jsonStr != null) {
				try {


					JSONArray messages = new JSONArray(jsonStr);


					// Replaced only after the body parses as an array. An exception partway through
					// the loop keeps the rows parsed so far.
					messageList = new ArrayList<HashMap<String, String>>();
					// looping through all messages
					for (int i = 0; i < messages.length(); i++) {
						JSONObject msg = messages.getJSONObject(i);

						String notificationId = msg.getString("notificationId");
						String title = msg.getString("title");
						String senderInstitution = msg.getString("senderInstitution");
						String dateTimeToShow = msg.getString("dateTimeToShow");

						// tmp hashmap for single message
						HashMap<String, String> message = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						message.put("notificationId", notificationId);
						message.put("title", title);
						message.put("senderInstitution", senderInstitution);
						message.put("dateTimeToShow", dateTimeToShow);

						// adding message to message list
						messageList.add(message);
					}


				} catch (JSONException e) {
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

			/**
			 * Updating parsed JSON data into ListView
			 * */

			itemList = messageList;
			// The placeholder row goes only to the adapter, so it is never counted as a message.
			ArrayList<HashMap<String, String>> rows = itemList;
			if ( itemList.isEmpty()) {
				HashMap<String, String> message = new HashMap<String, String>();
				message.put("notificationId", "");
				message.put("title", "You have no messages at this time");
				rows = new ArrayList<HashMap<String, String>>();
				rows.add(message);
			} else {
				Toast.makeText(getApplicationContext(), itemList.size() + " messages found",
						Toast.LENGTH_SHORT).show();
			}

			// Keys map to views by position: notificationId to R.id.id, which the click listener
			// reads back. The placeholder lacks the date and institution keys, and SimpleAdapter
			// shows those views empty.
			final SimpleAdapter adapter = new SimpleAdapter(
					MessageListActivity.this, rows,
					R.layout.list_message_item,
					new String[]{"notificationId", "title", "dateTimeToShow", "senderInstitution"},
					new int[]{R.id.id, R.id.label, R.id.sub_label1, R.id.sub_label2});

			ListView listView = findViewById(R.id.list_view);
			listView.setAdapter(adapter);

			// Ends the spinner for both the first load and a swipe refresh.
			swipeLayout.setRefreshing(false);

		}

	}

	@Override
	public void onRefresh() {

		// getData runs on a new thread, and anything it throws is printed rather than passed on.
		Thread thread = new Thread()
		{
			@Override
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		User user = new SessionUserDAO(this.getApplicationContext()).getUser();
		// change the logout menu item's text to include the user id
		MenuItem logoutItem = menu.findItem(R.id.menu_logout);
		logoutItem.setTitle(getString(R.string.action_logout) + " " + user.GetUserID());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.menu_home) {
			startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
			return true;
		}

		if (id == R.id.menu_eula) {
			Intent i=new Intent(getApplicationContext(), LinkViewActivity.class);
			i.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.MessageListActivity");
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
			startActivity(i);
			return super.onOptionsItemSelected(item);
		}

		// Up goes to MainActivity, not to a parent list.
		if (id == android.R.id.home) {
			startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
			return true;
		}

		if (id == R.id.menu_logout) {
			// user has signified a desire to logout... end the session
			LoginSessionHandler.Logout(this.getApplicationContext());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
