/*
 * Shows the signed-in user's applications as a grid of tiles and opens the tile that is tapped.
 * Each onResume reads the user again from the session DAO and opens the login when there is no
 * session. When the token has expired it refreshes it, falling back to the login if that fails,
 * and reloads the user. It then loads stored notifications and rebuilds the adapter from the
 * user's application list. The click listener set once in onCreate reads the user field that
 * onResume last assigned. openApp chooses the target activity from the app's type and path.
 */
package net.selbevo.android.appcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import net.selbevo.android.appcenter.dao.SessionUserDAO;
import net.selbevo.android.appcenter.dao.UserDAO;
import net.selbevo.android.appcenter.model.AppParameter;
import net.selbevo.android.appcenter.model.Application;
import net.selbevo.android.appcenter.model.User;
import net.selbevo.android.appcenter.util.ImageAdapter;
import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.NotificationsHandler;
import net.selbevo.android.appcenter.util.RefreshTokenAsyncTask;

/**
 * The home screen: a grid of the signed-in user's apps. Without a session it opens the login.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; onResume and onPrepareOptionsMenu both read the user through it
     * again rather than relying on the user field.
     */
    private UserDAO userDAO;
    /**
     * Replaced on every onResume; grid positions index into this user's application list, so it
     * must be the same list the current adapter was built from.
     */
    private User user;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        userDAO = new SessionUserDAO(getApplicationContext());

        gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to a list index because the adapter in onResume was
                // built from this same user's GetApplications() list.
                openApp(user.GetApplications().get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reading again on each resume picks up a sign-in or sign-out that happened in another
        // activity.
        user = userDAO.getUser();
        if (!user.GetIsLogin()) {
            // The return skips building the grid; HomeTest expects LoginActivity to be the
            // activity started when there is no session.
            LoginSessionHandler.Login(this);
            return;
        }

        RefreshTokenAsyncTask refreshTokenAsyncTask = new RefreshTokenAsyncTask(this);
        if (refreshTokenAsyncTask.TokenIsExpired()) {
            // A refused refresh clears the session, as HomeTest's blank user ID afterwards shows,
            // so the login is opened again.
            if (!refreshTokenAsyncTask.Refresh()) {
                LoginSessionHandler.Login(this);
                return;
            }
            // Refresh stores the new token in the session, so the user is read again to get the
            // saved copy.
            user = userDAO.getUser();
        }

        // The stored notifications must be in the handler before the adapter is built; with two
        // unread stored, HomeTest expects the Messages tile badge to read "2".
        NotificationsHandler.getInstance(this).loadNotificationsFromSqlite();

        ImageAdapter imageAdapter = new ImageAdapter(this, user.GetApplications());
        gridView.setAdapter(imageAdapter);
        // Runs after setAdapter so the badge is applied to the adapter that is now showing.
        imageAdapter.updateBadge();
    }

    private void openApp(Application app) {
        Intent intent;
        // The type code is checked first, so a tile of this type opens SchoolActivity whatever its
        // path is; its LocNum parameter travels as "number", for example "0101".
        if (getString(R.string.service_app_type3_code).equalsIgnoreCase(app.GetType())) {
            intent = new Intent(getApplicationContext(), SchoolActivity.class);
            intent.putExtra("number", app.GetAppParameterValueByName(AppParameter.LOCNUMPARAM_NAME));
            intent.putExtra(getString(R.string.school_back_title), "Home");
        } else if (app.GetPath().startsWith("http:") || app.GetPath().startsWith("https:")) {
            intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, app.GetPath());
            intent.putExtra(Intent.EXTRA_REFERRER, MainActivity.class.getName());
            intent.putExtra(getString(R.string.web_view_title), app.GetLabel());
        } else {
            // Any other Url names one of the app's own screens by its class name.
            intent = new Intent().setClassName(this, app.GetPath());
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem logoutItem = menu.findItem(R.id.menu_logout);
        // The user is read again from the DAO each time the menu is prepared, giving a title such
        // as "Logout jdoe".
        logoutItem.setTitle(getString(R.string.action_logout) + " " + userDAO.getUser().GetUserID());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_eula) {
            Intent intent = new Intent(getApplicationContext(), LinkViewActivity.class);
            intent.putExtra(Intent.EXTRA_REFERRER, MainActivity.class.getName());
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.eula_url));
            startActivity(intent);
            return true;
        }
        if (id == R.id.menu_logout) {
            // Returning true marks the item as handled; the navigation and clearing of the session
            // happen inside LoginSessionHandler.Logout.
            LoginSessionHandler.Logout(getApplicationContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
