/*
 * Shows one push notification message. onCreate takes the notification id and back title from the
 * launching intent, builds the service URL for that id under the session user, and starts
 * GetMessageAsyncTask. The task fetches the message JSON off the UI thread and copies its fields
 * into the shared message map. onPostExecute then fills the text views from that map on the UI
 * thread. The menu handlers read notificationID and backTitle again when opening the EULA screen.
 */
package net.selbevo.android.appcenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {
	/**
	 * Filled only by doInBackground and read only by onPostExecute. AsyncTask orders those two
	 * calls, so the UI thread sees the finished writes. It stays empty if the fetch or parse
	 * fails.
	 */
	HashMap<String,String> message = new HashMap<String,String>();
	String backTitle = "";
	/**
	 * After onCreate this always holds a string that parses as a long, and it is forwarded to the
	 * EULA screen.
	 */
	String notificationID = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		if(getIntent().getExtras() != null) {
			notificationID = getIntent().getExtras().getString("notificationId");
			backTitle = getIntent().getExtras().getString(getString(R.string.message_back_title));
			// A missing extra gives null, which Long.parseLong rejects too, so missing and
			// non-numeric ids both become "0". For example, "12a" becomes "0" while "12" is kept.
			try {
				// falls back to "0" when the id is not numeric
				Long.parseLong(notificationID);
			} catch(Exception e) {
				notificationID = "0";
			}
		} else {
			notificationID = "0";
		}

		ActionBar ab = this.getSupportActionBar();
		// With no support action bar, ab is null; the resulting exception is caught and logged,
		// and the screen carries on loading.
		try {
			ab.setTitle(backTitle);
			ab.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		} catch(Exception e) {
			Log.e("MessageActivity", "Action bar not available");
		}

		String baseURL = this.getString(R.string.service_url) + this.getString(R.string.service_api_route);
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("Accept", this.getString(R.string.service_version)));

		User user = new SessionUserDAO(this.getApplicationContext()).getUser();
		// The placeholders are replaced in order, so with user id "42" and notification id "7" the
		// path is /users/42/pushnotificationbynid/7.
		String path = "/users/%@1/pushnotificationbynid/%@2".replace("%@1", user.GetUserID()).replace("%@2", notificationID);
		String sURL = baseURL + path;

		// From Honeycomb on, the thread pool executor lets this task run alongside other
		// AsyncTasks instead of queuing behind them on the serial default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new GetMessageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sURL, parms);
		else
			new GetMessageAsyncTask().execute(sURL, parms);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the logout title shows the user stored in the
		// session at that moment.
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
			Intent i = new Intent(getApplicationContext(), LinkViewActivity.class);
			i.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.MessageActivity");
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
			i.putExtra("notificationId",notificationID);
			i.putExtra(getString(R.string.message_back_title),backTitle);
			startActivity(i);
			return true;
		}

		if (id == android.R.id.home) {
			Intent intent = new Intent(this, MessageListActivity.class);
			// CLEAR_TOP returns to an existing MessageListActivity in the task and finishes the
			// activities above it, instead of stacking a new list on top of this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}

		if (id == R.id.menu_logout) {
			// user has signified a desire to logout... end the session
			LoginSessionHandler.Logout(this.getApplicationContext());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class GetMessageAsyncTask extends AsyncTask<Object, Void, Void> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			pDialog = new ProgressDialog(MessageActivity.this);
			pDialog.setMessage("Loading...");
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Object... itm) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(itm[0].toString(), ServiceHandler.GET, (ArrayList<NameValuePair>) itm[1]);

			if (jsonStr != null) {
				try {
					// Every required field is read before any put. A missing key or push object
					// therefore throws JSONException before the map is touched, and the map stays
					// empty.
					JSONObject jsonObj = new JSONObject(jsonStr);

					String id = jsonObj.getString("notificationId");
					String senderName = jsonObj.getString("senderName");
					String senderInstitution = jsonObj.getString("senderInstitution");
					String dateTimeToShow = jsonObj.getString("dateTimeToShow");

					JSONObject push = jsonObj.getJSONObject("push");

					String subject = "";
					String content = "";
					if (push != null) {
						// isNull is true for both an absent key and a JSON null, so either case
						// gives an empty string.
						subject = push.isNull("subject") ? "" : push.getString("subject");
						content = push.isNull("content") ? "" : push.getString("content");
					}

					// adding each child node to HashMap key => value
					message.put("notificationId", id);
					message.put("senderName", senderName);
					message.put("senderInstitution", senderInstitution);
					message.put("subject", subject);
					message.put("dateTimeToShow", dateTimeToShow);
					message.put("content", content);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url " + itm[0]);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The finally block drops the dialog reference even if dismissing throws.
			try {
				// Dismiss the progress dialog
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
			} catch (Exception e){
				Log.wtf("Message Activity Dismiss", e.getMessage());
			} finally {
				pDialog = null;
			}

			TextView tvNotificationID = findViewById(R.id.NotificationID);
			TextView tvSubject = findViewById(R.id.Subject);
			TextView tvSenderDateTime = findViewById(R.id.SendDateTime);
			TextView tvSenderName = findViewById(R.id.SenderName);
			TextView tvSenderInstitution = findViewById(R.id.SenderInstituation);
			TextView tvContent = findViewById(R.id.Content);

			// An empty map means the request or parse failed. The toast reports it, but the views
			// are still set from lookups that find no keys.
			if (message.isEmpty()) {
				Toast.makeText(getApplicationContext(), "This message couldn't be loaded", Toast.LENGTH_LONG).show();
			}
			tvNotificationID.setText(message.get("notificationId"));
			tvSubject.setText(message.get("subject"));
			tvSenderDateTime.setText(message.get("dateTimeToShow"));
			tvSenderName.setText(message.get("senderName"));
			tvSenderInstitution.setText(message.get("senderInstitution"));
			tvContent.setText(message.get("content"));

		}

	}
}
