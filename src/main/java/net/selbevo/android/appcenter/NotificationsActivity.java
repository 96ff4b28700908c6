package net.selbevo.android.appcenter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import net.selbevo.android.appcenter.util.NotificationsHandler;
import net.selbevo.android.appcenter.util.TabSectionsPageAdapter;

/**
 * Shows the stored notifications in two tabs, Messages and Alerts.
 */
public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments take the handler when they are constructed, before they have an activity.
        NotificationsHandler.getInstance(this).loadNotificationsFromSqlite();

        setContentView(R.layout.activity_notifications);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new TabSectionsPageAdapter(getSupportFragmentManager()));
    }
}
