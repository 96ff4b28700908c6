/*
 * Shows the details of one school fetched from a web service. onCreate reads the school number,
 * group code, search text and back title from the launching Intent, and getData starts the
 * GetSchool background task. GetSchool parses the JSON reply into the shared school map and
 * schoolApps list, downloads two bitmaps, and in onPostExecute fills the layout: either an
 * embedded message-board page or a table of fields, plus app buttons and banner tinting. Click and
 * menu handlers read that shared state later, so they see an empty map until the task has stored
 * its results; each forwards the same four extras so the next screen can return here.
 */
package net.selbevo.android.appcenter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.School;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.ServiceHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolActivity extends AppCompatActivity {

	/**
	 * Keys are the JSON field names plus "address" and "hours", which GetSchool builds; every
	 * value it stores is a non-null string, with absent fields stored as "". Written on the
	 * background thread in doInBackground, then read on the UI thread by onPostExecute and the
	 * click handlers.
	 */
	HashMap<String, String> school = new HashMap<String,String>();
	/**
	 * Filled by GetSchool from the reply's "apps" array; the nav bar buttons
	 * SchoolApp1..SchoolApp4 map to list indexes 0..3.
	 */
	School schoolApps = new School();

	/**
	 * Set in the background by loadImage and left null when a download or decode fails, in which
	 * case onPostExecute leaves the layout's ImageViews untouched.
	 */
	Bitmap schoolImage = null, schoolLogo = null;

    /**
     * Start as "" but onCreate overwrites them from the extras, where Bundle.getString yields null
     * for an absent key, so later code must allow null.
     */
    String schoolID = "", groupID="", searchQuery = "", backTitle="";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school);

		// Without extras all four keep "", getData then sends no request and the screen stays as
		// the layout defines it.
		if (getIntent().getExtras() != null) {
			schoolID = getIntent().getExtras().getString("number");
			groupID = getIntent().getExtras().getString("code");
			searchQuery = getIntent().getExtras().getString(getString(R.string.search_query));
			backTitle = getIntent().getExtras().getString(getString(R.string.school_back_title));
		}
		getData();
	}

	private void getData() {
		// Base address and API route both come from string resources; the school path is appended
		// below.
		String schoolURL = getString(R.string.service_url) + getString(R.string.service_api_route);
		List<NameValuePair> headers = new ArrayList<>();
		// Accept header carries the service version string taken from resources.
		NameValuePair param = new BasicNameValuePair("Accept", getString(R.string.service_version));

		headers.add(param);

		if (schoolID != null && schoolID.length() > 0) {
			// "%@" is a placeholder replaced by the id; for schoolID "123" the URL gains
			// "/schools/123/?details=true&isMobile=true".
			schoolURL += "/schools/%@/?details=true&isMobile=true".replace("%@", schoolID);
			// On Honeycomb and later executeOnExecutor with THREAD_POOL_EXECUTOR lets this task
			// run alongside other AsyncTasks instead of waiting on the default serial executor;
			// older versions only have execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				(new GetSchool()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, schoolURL, headers);
			} else {
				(new GetSchool()).execute(schoolURL, headers);
			}
		}
	}

	public void onClickSearch(View v) {
		// SearchActivity receives the expand_search resource text as EXTRA_TEXT.
		Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.expand_search));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.school, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the logout title always reflects the stored session
        // user, e.g. the action_logout text, a space, then that user's id.
        SessionUserDAO dao = new SessionUserDAO( getApplicationContext() );
        User currentuser = dao.getUser();
        MenuItem item = menu.findItem(R.id.menu_logout);
        item.setTitle(getString(R.string.action_logout) + " " + currentuser.GetUserID());
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		int menuItemID = item.getItemId();
		// Home opens MainActivity, EULA opens the in-app viewer, the action bar up button acts as
		// back, and logout is delegated to LoginSessionHandler; any other item goes to the
		// superclass.
		if (menuItemID == R.id.menu_home) {
			i = new Intent(this.getApplicationContext(), MainActivity.class);
			startActivity(i);
			return true;
		}
		else if (menuItemID == R.id.menu_eula) {
			i = new Intent( this.getApplicationContext(), LinkViewActivity.class );
			// The referrer names this class and the four extras that follow are the ones onCreate
			// reads, so the viewer has what it needs to reopen this school.
			i.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SchoolActivity");
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
            i.putExtra("number", schoolID);
            i.putExtra("code", groupID);
            i.putExtra(getString(R.string.search_query), searchQuery);
            i.putExtra(getString(R.string.school_back_title), backTitle);
			startActivity(i);
			return true;
		}
		else if (menuItemID == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
        else if (menuItemID == R.id.menu_logout) {
            LoginSessionHandler.Logout(this.getApplicationContext());
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	public void onClickSocial(View v) {
		Intent action = null;
		int id = v.getId();
		// Phone, map, email and share build platform intents from values in the school map; the
		// website entries open the in-app viewer and also pass the banner color.
		switch (id) {
			case R.id.PhoneNumber:
			case R.id.PhoneButton:
				PackageManager manager = getApplicationContext().getPackageManager();
				// On devices without telephony no dial intent is built and action stays null.
				if(manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
					action = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + school.get("main")));
				}
				break;
			case R.id.Address:
			case R.id.MapButton:
				// Precondition: GetSchool must already have stored "address", since requireNonNull
				// throws NullPointerException otherwise. Only spaces become "+"; e.g. "1 Oak St"
				// becomes "geo:0,0?q=1+Oak+St".
				action = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Objects.requireNonNull(school.get("address")).replace(" ", "+")));
				break;
			case R.id.EmailButton:
				action = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + school.get("eMail")));
				break;
			case R.id.Share:
				action = new Intent(android.content.Intent.ACTION_SEND);
				// Shared text is name, the two-line address, "PH: " phone, "FAX: " fax and the web
				// address, one per line; Java string concatenation prints any key not yet in the
				// map as "null".
				action.putExtra(Intent.EXTRA_TEXT, school.get("name") + "\n" + school.get("address") + "\nPH: " + school.get("main") + "\nFAX: " + school.get("fax") + "\n" + school.get("web"));
				action.setType("text/plain");
				break;
			case R.id.Website:
			case R.id.WebButton:
				action = new Intent( this.getApplicationContext(), LinkViewActivity.class );
				action.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SchoolActivity");
				action.putExtra(Intent.EXTRA_TEXT, school.get("web"));
                action.putExtra("number", schoolID);
                action.putExtra("bannerColor", school.get("bannerColor") );
                action.putExtra("code", groupID);
                action.putExtra(getString(R.string.search_query), searchQuery);
                action.putExtra(getString(R.string.school_back_title), backTitle);

				break;
		}
		// Share always goes through a chooser titled sharing_title; every other action is started
		// directly, and any exception from startActivity, such as no app to handle the intent, is
		// logged and shown as a toast.
		if (id == R.id.Share) {
			startActivity(Intent.createChooser(action, getResources().getText(R.string.sharing_title)));
		}
		else {
			try {
				startActivity(action);
			}
			catch (Exception ex) {
				Log.e("SchoolActivity", "Social action not available");
				Toast.makeText(getApplicationContext(), "Social action not available", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Maps the four nav buttons to the first four apps, except that when more than four exist the
	 * fourth button opens SchoolMenuActivity for the full list instead of the fourth app's path.
	 */
	public void goToSchoolApp(View v) {
		int id = v.getId();
		String appPath = "";
		List<Application> apps = schoolApps.GetApplications();

		switch (id) {
			case R.id.SchoolApp1:
				// apps.get(n) needs at least n+1 entries; onPostExecute hides buttons beyond the
				// app count so only buttons with an app behind them are visible.
				appPath = apps.get(0).GetPath();
				break;
			case R.id.SchoolApp2:
				appPath = apps.get(1).GetPath();
				break;
			case R.id.SchoolApp3:
				appPath = apps.get(2).GetPath();
				break;
			case R.id.SchoolApp4:
				appPath = apps.get(3).GetPath();
				break;
		}

		// Example: with 6 apps, SchoolApp4 opens the menu screen; with exactly 4 it opens
		// apps.get(3)'s path in LinkViewActivity.
		if (id == R.id.SchoolApp4 && apps.size() > 4) {
			Intent intent = new Intent(this.getApplicationContext(), SchoolMenuActivity.class);
			// SchoolMenuActivity receives only the school number and back title, not the group
			// code or search text.
			intent.putExtra("number", schoolID );
            intent.putExtra(getString(R.string.school_back_title), backTitle);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this.getApplicationContext(), LinkViewActivity.class);
			intent.putExtra(Intent.EXTRA_REFERRER, "net.selbevo.android.appcenter.SchoolActivity");
			intent.putExtra(Intent.EXTRA_TEXT, appPath);
            intent.putExtra("number", schoolID );
            intent.putExtra("bannerColor", school.get("bannerColor") );
            intent.putExtra("code", groupID);
            intent.putExtra(getString(R.string.search_query), searchQuery);
            intent.putExtra(getString(R.string.school_back_title), backTitle);
			startActivity(intent);
		}
	}

	/**
	 * onPreExecute shows a spinner on the UI thread, doInBackground does the request, parsing and
	 * both image downloads off it, and onPostExecute builds the views. Results travel through the
	 * outer class fields rather than the Void return value.
	 */
	private class GetSchool extends AsyncTask<Object, Void, Void> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate spinner with an empty title; onPostExecute is the only place that
			// dismisses it.
			pDialog = ProgressDialog.show(SchoolActivity.this, "", "Loading...", true);
		}

		@Override
		protected Void doInBackground(Object... params) {
			ServiceHandler sh = new ServiceHandler();
			// params[0] is the URL built by getData; a null reply goes to the else branch below
			// and its "not found" toast.
			String jsonStr = sh.makeServiceCall(params[0].toString(), ServiceHandler.GET);

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// getJSONObject and getJSONArray throw JSONException when "address", "phones",
					// "hours" or "apps" is absent or null, which jumps to the catch below; scalar
					// fields instead fall back to "".
					JSONObject schoolAddress = jsonObj.getJSONObject("address");
					JSONObject schoolPhones = jsonObj.getJSONObject("phones");
					String main = schoolPhones.isNull("main") ? "" : schoolPhones.getString("main");
					String fax = schoolPhones.isNull("fax") ? "" : schoolPhones.getString("fax");
					StringBuilder sbHours = new StringBuilder();
					JSONArray hours = jsonObj.getJSONArray("hours");
					// Each entry gets its own line with a trailing newline, e.g. ["8-3", "Sat
					// closed"] becomes "8-3\nSat closed\n".
					for (int h = 0; h < hours.length(); h++) {
						sbHours.append(hours.get(h));
						sbHours.append("\n");
					}

					// Builds "line1\ncity, state zipCode"; separators stay even when parts are
					// absent, so only a city of "Springfield" gives "\nSpringfield,  ".
					String addressFull = "" + (schoolAddress.isNull("line1") ? "" : schoolAddress.getString("line1")) + "\n" +
						(schoolAddress.isNull("city") ? "" : schoolAddress.getString("city")) + ", " +
						(schoolAddress.isNull("state") ? "" : schoolAddress.getString("state")) + " " +
						(schoolAddress.isNull("zipCode") ? "" : schoolAddress.getString("zipCode"));

					String schoolNumber = jsonObj.isNull("number") ? "" : jsonObj.getString("number");
					String schoolName = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
					String isOpen = jsonObj.isNull("isOpen") ? "" : jsonObj.getString("isOpen");
					String isCharter = jsonObj.isNull("isCharter") ? "" : jsonObj.getString("isCharter");
					String votingDistrict = jsonObj.isNull("votingDistrict") ? "" : jsonObj.getString("votingDistrict");
					String schoolTypeCode = jsonObj.isNull("schoolTypeCode") ? "" : jsonObj.getString("schoolTypeCode");
					String policeRegion = jsonObj.isNull("policeRegion") ? "" : jsonObj.getString("policeRegion");
					String schoolGroupCode = jsonObj.isNull("schoolGroupCode") ? "" : jsonObj.getString("schoolGroupCode");
					String eMail = jsonObj.isNull("eMail") ? "" : jsonObj.getString("eMail");
					String grades = jsonObj.isNull("grades") ? "" : jsonObj.getString("grades");
					String mascot = jsonObj.isNull("mascot") ? "" : jsonObj.getString("mascot");
					String maintCenter = jsonObj.isNull("maintCenter") ? "" : jsonObj.getString("maintCenter");
					String imageName = jsonObj.isNull("imageName") ? "" : jsonObj.getString("imageName");
					String logo = jsonObj.isNull("logo") ? "" : jsonObj.getString("logo");
					String hasUniforms = jsonObj.isNull("hasUniforms") ? "" : jsonObj.getString("hasUniforms");
					String totalEnrollment = jsonObj.isNull("totalEnrollment") ? "" : jsonObj.getString("totalEnrollment");
					String schoolColors = jsonObj.isNull("schoolColors") ? "" : jsonObj.getString("schoolColors");
					String web = jsonObj.isNull("web") ? "" : jsonObj.getString("web");
					String feederPattern = jsonObj.isNull("feederPattern") ? "" : jsonObj.getString("feederPattern");
					String region = jsonObj.isNull("region") ? "" : jsonObj.getString("region");
					String boardMember = jsonObj.isNull("boardMember") ? "" : jsonObj.getString("boardMember");
					String messageBoard = jsonObj.isNull("messageBoard") ? "" : jsonObj.getString("messageBoard");
					String principalName = jsonObj.isNull("principalName") ? "" : jsonObj.getString("principalName");
					String bannerColor = jsonObj.isNull("bannerColor") ? "" : jsonObj.getString("bannerColor");
					// A color the app can't read is treated as no color, so the default one is used.
					try {
						// Only the check matters, so the parsed value is discarded; a valid value
						// such as "#1A2B3C" passes through unchanged, and that lets onPostExecute
						// call parseColor on any non-empty stored color without its own guard.
						Color.parseColor(bannerColor);
					} catch (Exception e) {
						bannerColor = "";
					}

					// The map is filled only after every field above has parsed, so an early JSON
					// error leaves it empty, while a failure in the apps loop below leaves the map
					// and images already set.
					school.put("number", schoolNumber);
					school.put("name", schoolName);
					school.put("isOpen", isOpen);
					school.put("region", region);
					school.put("isCharter", isCharter);
					school.put("votingDistrict", votingDistrict);
					school.put("schoolTypeCode", schoolTypeCode);
					school.put("policeRegion", policeRegion);
					school.put("schoolGroupCode", schoolGroupCode);
					school.put("eMail", eMail);
					school.put("hours", sbHours.toString());
					school.put("grades", grades);
					school.put("mascot", mascot);
					school.put("maintCenter", maintCenter);
					school.put("imageName", imageName);
					school.put("logo", logo);
					// Any value other than "true" in any letter case, including an absent field,
					// is shown as "No".
					school.put("hasUniforms", hasUniforms.toLowerCase().equals("true") ? "Yes" : "No");
					school.put("totalEnrollment", totalEnrollment);
					school.put("schoolColors", schoolColors);
					school.put("main", main);
					school.put("fax", fax);
					school.put("web", web);
					school.put("feederPattern", feederPattern);
					school.put("boardMember", boardMember);
					school.put("address", addressFull);
					school.put("messageBoard", messageBoard);
					school.put("principalName", principalName);
					school.put("bannerColor", bannerColor);
					String logoURL = getString(R.string.service_url) + "/" + school.get("logo");
					// Insert "newIcons" as the folder just before the logo file name
					List<String> icon_paths = new ArrayList<>(Arrays.asList(logoURL.split("/")));
					// The logo's file name gets a "newIcons" folder placed before it, e.g.
					// "base/a/logo.png" becomes "base/a/newIcons/logo.png"; join restores the
					// slashes removed by split.
					icon_paths.add(icon_paths.size() - 1, "newIcons");
					String logoIconURL = TextUtils.join("/", icon_paths);

					// Both downloads run one after the other on this background thread, before the
					// apps are parsed.
					schoolImage = loadImage(getString(R.string.service_url) + "/" + school.get("imageName"));
					schoolLogo = loadImage(logoIconURL);

					// Android's getString returns the JSON text of a non-string value, so this
					// works whether "apps" holds an array or a string containing one.
					String app = jsonObj.getString("apps");
					JSONArray appsJSON = new JSONArray(app);
					// Each entry must have Id, Name, Type, Url, Icon and Order; a missing key
					// throws, ending the loop and keeping the apps already added.
					for (int i = 0; i < appsJSON.length(); i++) {
						JSONObject jsonEntry = appsJSON.getJSONObject(i);
						Application application = new Application();
						application.SetApplicationID(jsonEntry.getString("Id"));
						application.SetName(jsonEntry.getString("Name"));
						application.SetType(jsonEntry.getString("Type"));
						application.SetPath(jsonEntry.getString("Url"));
						// The icon path is appended to the service URL with no "/" inserted,
						// unlike the image and logo paths above.
						application.SetIconURL(getString(R.string.service_url) + jsonEntry.getString("Icon"));
						application.SetOrder(jsonEntry.getInt("Order"));
						schoolApps.AddApplication(application);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// A toast needs the UI thread; onPostExecute still runs afterwards and shows
					// whatever was stored before the failure.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Service unavailable at this time", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				Log.e("SchoolActivity", "Couldn't get any data from the url");
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "No school like that found.", Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		/**
		 * Plain GET that decodes the response body into a bitmap; returns null when the request
		 * fails, there is no body, or the bytes cannot be decoded.
		 */
		Bitmap loadImage(String link) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(link);
			Bitmap pic = null;
			try {
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					pic = BitmapFactory.decodeStream(entity.getContent());
				}
			}
			catch (Exception e) {
				Log.e("SchoolActivity", Objects.requireNonNull(e.getMessage()));
			}
			finally {
				// Runs after decodeStream has consumed the body, so each call's client is shut
				// down only once its image is read.
				httpClient.getConnectionManager().shutdown();
			}
			return pic;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			try {
				// The isShowing check avoids dismissing a closed dialog, and any exception from
				// dismiss is logged rather than stopping the view updates below.
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			catch (Exception e) {
				Log.e("School Activity Dismiss", Objects.requireNonNull(e.getMessage()));
			}
			finally {
				pDialog = null;
			}
			((TextView) findViewById(R.id.SchoolName)).setText(school.get("name"));

			// A non-empty messageBoard shows the web page in place of the field table; otherwise
			// the table is filled from the map.
			if (!TextUtils.isEmpty(school.get("messageBoard"))) {
				findViewById(R.id.TableLayoutWeb).setVisibility(View.VISIBLE);
				findViewById(R.id.TableLayoutNoWeb).setVisibility(View.GONE);
				WebView webView = findViewById(R.id.webView);
				webView.setWebChromeClient(new WebChromeClient());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setAllowContentAccess(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView.getSettings().setAppCacheEnabled(false);
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.getSettings().setDomStorageEnabled(true);
				// This replaces the software layer set a few lines up, so the view ends up with a
				// hardware layer.
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				webView.loadUrl(school.get("messageBoard"));
				// InsideWebViewClient decides how links inside the board open and passes the
				// user's token to board pages once they finish loading.
				webView.setWebViewClient(new InsideWebViewClient());
			}
			else {
				findViewById(R.id.TableLayoutNoWeb).setVisibility(View.VISIBLE);
				findViewById(R.id.TableLayoutWeb).setVisibility(View.GONE);
				((TextView) findViewById(R.id.SchoolNumber)).setText(school.get("number"));
				((TextView) findViewById(R.id.Principal)).setText(school.get("principalName"));
				((TextView) findViewById(R.id.Region)).setText(school.get("region"));
				((TextView) findViewById(R.id.VotingDistrict)).setText(school.get("votingDistrict"));
				((TextView) findViewById(R.id.Hours)).setText(school.get("hours"));
				((TextView) findViewById(R.id.Grades)).setText(school.get("grades"));
				((TextView) findViewById(R.id.Mascot)).setText(school.get("mascot"));
				((TextView) findViewById(R.id.MaintCenter)).setText(school.get("maintCenter"));
				((TextView) findViewById(R.id.Uniforms)).setText(school.get("hasUniforms"));
				((TextView) findViewById(R.id.Enrollment)).setText(school.get("totalEnrollment"));
				((TextView) findViewById(R.id.Colors)).setText(school.get("schoolColors"));
				((TextView) findViewById(R.id.PhoneNumber)).setText(school.get("main"));
				((TextView) findViewById(R.id.Fax)).setText(school.get("fax"));
				((TextView) findViewById(R.id.Website)).setText(school.get("web"));
				((TextView) findViewById(R.id.FeederPattern)).setText(school.get("feederPattern"));
				((TextView) findViewById(R.id.BoardMember)).setText(school.get("boardMember"));
				((TextView) findViewById(R.id.Address)).setText(school.get("address"));
			}

			try {
				// Each image replaces the layout's placeholder only when its download succeeded.
				if (schoolImage != null) {
					((ImageView) findViewById(R.id.SchoolImage)).setImageBitmap(schoolImage);
				}
				if (schoolLogo != null) {
					((ImageView) findViewById(R.id.SchoolLogo)).setImageBitmap(schoolLogo);
				}
			}
			catch (Exception e) {
				Log.e("SchoolActivity", Objects.requireNonNull(e.getMessage()));
			}

			List<Application> apps = schoolApps.GetApplications();
			// With no apps the social bar is shown; otherwise the school bar shows one button per
			// app, up to four. Example: 2 apps label buttons 1 and 2 and hide buttons 3 and 4 with
			// their spacers. With more than four, buttons 1 to 3 are labeled and button 4 keeps
			// its layout text and opens the full menu.
			if (apps.size() == 0) {
				findViewById(R.id.SocialNavBar).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.SchoolNavBar).setVisibility(View.VISIBLE);
				if (apps.size() == 1) {
					((Button) findViewById(R.id.SchoolApp1)).setText(apps.get(0).GetName());
					findViewById(R.id.SchoolApp2).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp2Space).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp3).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp3Space).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp4).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp4Space).setVisibility(View.GONE);
				}
				else if (apps.size() == 2) {
					((Button) findViewById(R.id.SchoolApp1)).setText(apps.get(0).GetName());
					((Button) findViewById(R.id.SchoolApp2)).setText(apps.get(1).GetName());
					findViewById(R.id.SchoolApp3).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp3Space).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp4).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp4Space).setVisibility(View.GONE);
				}
				else if (apps.size() == 3) {
					((Button) findViewById(R.id.SchoolApp1)).setText(apps.get(0).GetName());
					((Button) findViewById(R.id.SchoolApp2)).setText(apps.get(1).GetName());
					((Button) findViewById(R.id.SchoolApp3)).setText(apps.get(2).GetName());
					findViewById(R.id.SchoolApp4).setVisibility(View.GONE);
					findViewById(R.id.SchoolApp4Space).setVisibility(View.GONE);
				}
				else if (apps.size() == 4) {
					((Button) findViewById(R.id.SchoolApp1)).setText(apps.get(0).GetName());
					((Button) findViewById(R.id.SchoolApp2)).setText(apps.get(1).GetName());
					((Button) findViewById(R.id.SchoolApp3)).setText(apps.get(2).GetName());
					((Button) findViewById(R.id.SchoolApp4)).setText(apps.get(3).GetName());
				}
				else {
					((Button) findViewById(R.id.SchoolApp1)).setText(apps.get(0).GetName());
					((Button) findViewById(R.id.SchoolApp2)).setText(apps.get(1).GetName());
					((Button) findViewById(R.id.SchoolApp3)).setText(apps.get(2).GetName());
				}
			}

			ActionBar actionBar = getSupportActionBar();
			try {
                // The title is the back title passed in by the caller, not the school name; any
                // failure here, including getSupportActionBar returning null, is logged and the
                // rest of the screen still updates.
                actionBar.setTitle(backTitle);
				actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				if (!TextUtils.isEmpty(school.get("bannerColor")) ){
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(school.get("bannerColor"))));
				}
			}
			catch (Exception e) {
				Log.e("SchoolActivity", "Action bar not available");
			}

			// Non-empty colors were validated in doInBackground. The app buttons' backgrounds must
			// be GradientDrawable shapes or the casts throw. Without a banner color only the four
			// app buttons get the default blue; the other bars keep their layout colors.
			if (!TextUtils.isEmpty(school.get("bannerColor")) ){
				findViewById(R.id.ButtonNavBar).setBackgroundColor(Color.parseColor(school.get("bannerColor")));
				findViewById(R.id.PhoneButton).setBackgroundColor(Color.parseColor(school.get("bannerColor")));
				findViewById(R.id.EmailButton).setBackgroundColor(Color.parseColor(school.get("bannerColor")));
				findViewById(R.id.MapButton).setBackgroundColor(Color.parseColor(school.get("bannerColor")));
				findViewById(R.id.WebButton).setBackgroundColor(Color.parseColor(school.get("bannerColor")));
				findViewById(R.id.SchoolNavBar).setBackgroundColor(Color.parseColor(school.get("bannerColor")));
                ((GradientDrawable) findViewById(R.id.SchoolApp1).getBackground()) .setColor( Color.parseColor(school.get("bannerColor")) );
                ((GradientDrawable) findViewById(R.id.SchoolApp2).getBackground()) .setColor( Color.parseColor(school.get("bannerColor")) );
                ((GradientDrawable) findViewById(R.id.SchoolApp3).getBackground()) .setColor( Color.parseColor(school.get("bannerColor")) );
                ((GradientDrawable) findViewById(R.id.SchoolApp4).getBackground()) .setColor( Color.parseColor(school.get("bannerColor")) );
            } else {
                int color = ContextCompat.getColor(getApplicationContext(), R.color.ds_actionbar_blue);
                ((GradientDrawable) findViewById(R.id.SchoolApp1).getBackground()) .setColor( color);
                ((GradientDrawable) findViewById(R.id.SchoolApp2).getBackground()) .setColor( color );
                ((GradientDrawable) findViewById(R.id.SchoolApp3).getBackground()) .setColor( color );
                ((GradientDrawable) findViewById(R.id.SchoolApp4).getBackground()) .setColor( color );
            }
		}
	}

	/**
	 * Routes links clicked inside the message board and hands the signed-in user's token to board
	 * pages after they load.
	 */
	private class InsideWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// tel links open the dialer, mailto and sms links go to a matching app, and http
				// or https links load in this same view; anything else is dropped. Returning true
				// always means the WebView never navigates on its own.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
					startActivity(intent);
				}
				else if (url.startsWith("mailto:") || url.startsWith("sms:")) {
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					startActivity(intent);
				}
				else if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				}
			} catch (ActivityNotFoundException e) {
				// Thrown when no installed app can handle the tel, mailto or sms intent.
				Toast.makeText(SchoolActivity.this, "No app can open this link", Toast.LENGTH_LONG).show();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			try {
				// After each page load, a user with a non-empty token wrapper on a board page gets
				// a call to the JavaScript function named in resources with the wrapper as its
				// argument; the wrapper text goes in unquoted, so with function f and wrapper
				// {"t":"x"} the script is javascript:f({"t":"x"}). Any exception is logged.
				SessionUserDAO dao = new SessionUserDAO( getApplicationContext() );
				User currentuser = dao.getUser();
				if( ! currentuser.GetTokenWrapper().isEmpty() && isMessageBoardPage( url ) )
					view.evaluateJavascript("javascript:" + getString( R.string.function_name_set_token_wrapper ) + "(" + currentuser.GetTokenWrapper() + ")", null);

			} catch( Exception ex ) {
				Log.e(SchoolActivity.this.getPackageName(), "Failed to create JSON object for Web view");
			}
		}

		private boolean isMessageBoardPage(String url) {
			// Without a URL or a board address no page counts as a board page.
			if (url == null || TextUtils.isEmpty(school.get("messageBoard"))) {
				return false;
			}
			Uri page = Uri.parse(url);
			Uri board = Uri.parse(school.get("messageBoard"));
			String pageScheme = page.getScheme();
			// True when the page host equals the board host ignoring case and the page scheme
			// either matches the board's or is https; e.g. for a board on http at host H, an https
			// page on H passes but an http page on another host does not.
			return page.getHost() != null
				&& page.getHost().equalsIgnoreCase(board.getHost())
				&& pageScheme != null
				&& (pageScheme.equalsIgnoreCase(board.getScheme()) || pageScheme.equalsIgnoreCase("https"));
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
			// Asks the user how to handle the certificate error: Cancel calls handler.cancel and
			// shows a toast, Continue calls handler.proceed and the page keeps loading.
			final AlertDialog.Builder builder = new AlertDialog.Builder(SchoolActivity.this);
			builder.setTitle( "Invalid/Untrusted certificate");
			String message = "You're accessing a page with an invalid certificate. " +
				"Do you want to continue?";
			builder.setMessage(message);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					Toast.makeText(SchoolActivity.this, "Request cancelled", Toast.LENGTH_LONG).show();
				}
			});
			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.show();
		}
	}
}
