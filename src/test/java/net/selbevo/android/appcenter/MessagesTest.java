/*
 * Covers both ways notifications reach the user. Push messages are listed by MessageListActivity
 * and opened in MessageActivity. Pulled notifications land in the NotificationsActivity tabs,
 * where a tap marks one read and opens NotificationActivity, and a horizontal drag opens a delete
 * menu. A final test checks that FirebaseInstanceIDService starts registration for a new token
 * only while a user is signed in. pull() triggers a tab's refresh as a swipe gesture would and
 * waits for the spinner to stop.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

import net.selbevo.android.appcenter.model.Notification;
import net.selbevo.android.appcenter.util.FirebaseInstanceIDService;
import net.selbevo.android.appcenter.util.NotificationsHandler;
import net.selbevo.android.appcenter.util.RegisterFCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends AppTest {

    @Test
    public void pushMessagesAreListedAndOneIsShown() {
        signIn("jdoe", "secret1");
        ListView list = Robolectric.buildActivity(MessageListActivity.class).setup().get().findViewById(R.id.list_view);
        settle();

        // This user has two push messages, and the list announces the count in a toast.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 messages found", toast());
        assertEquals("Report cards", rowText(list, 1, R.id.label));
        tapRow(list, 0);
        Intent intent = lastStarted();
        // The message ID travels as the string "7", which MessageActivity uses to load that
        // message.
        assertEquals("7", intent.getStringExtra("notificationId"));

        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        settle();
        assertEquals("Field trip on Friday", ((TextView) message.findViewById(R.id.Subject)).getText().toString());
        assertEquals("Bring a signed form and a packed lunch.", ((TextView) message.findViewById(R.id.Content)).getText().toString());
        assertEquals("Dana Smith", ((TextView) message.findViewById(R.id.SenderName)).getText().toString());
        assertEquals("Northside Elementary", ((TextView) message.findViewById(R.id.SenderInstituation)).getText().toString());
        assertEquals("2026-12-01 09:15", ((TextView) message.findViewById(R.id.SendDateTime)).getText().toString());
        assertEquals("Messages", message.getSupportActionBar().getTitle());
    }

    @Test
    public void aUserWithoutPushMessagesIsTold() {
        // This user has no push messages, so the list shows a single placeholder row.
        signIn("guest", "guest1");
        ListView list = Robolectric.buildActivity(MessageListActivity.class).setup().get().findViewById(R.id.list_view);
        settle();
        assertEquals("You have no messages at this time", rowText(list, 0, R.id.label));
    }

    private ListView pull(Fragment tab) {
        ((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container2)).setRefreshing(true);
        ((NotificationListFragment) tab).onRefresh();
        waitUntil(() -> !((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container2)).isRefreshing());
        settle();
        return tab.getView().findViewById(R.id.listView);
    }

    private void touch(ListView list, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Only x varies between events; y stays at 5 and the meta state at 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
    }

    @Test
    public void pulledNotificationsLandUnderMessagesAndAlertsAndCanBeReadAndDeleted() {
        signIn("jdoe", "secret1");
        NotificationsActivity tabs = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        List<Fragment> fragments = tabs.getSupportFragmentManager().getFragments();

        ListView messages = pull(fragments.get(0));
        // The first pull asks from ID 0.
        servedLine("node GET /api/messages/receiver/jdoe/id/0");
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Picture day", rowText(messages, 0, R.id.titleLabel));
        ListView alerts = pull(fragments.get(1));
        // The second pull asks only after ID 3, the newest ID stored by the first pull.
        servedLine("node GET /api/messages/receiver/jdoe/id/3");
        assertEquals(1, alerts.getAdapter().getCount());
        assertEquals("Early dismissal", rowText(alerts, 0, R.id.titleLabel));
        // An alert row is passed in as convertView for message row 1; the unread icon must be set
        // again for this message rather than kept from the alert row.
        ImageView recycled = messages.getAdapter().getView(1, row(alerts, 0), messages).findViewById(R.id.unreadIcon);
        assertEquals(R.drawable.blue_circle, shadowOf(recycled.getDrawable()).getCreatedFromResId());

        tapRow(messages, 0);
        Intent intent = lastStarted();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // The tap alone marks the message read in the handler.
        assertTrue(NotificationsHandler.getInstance(app()).getMessages().get(0).getReadStatus());
        Parcel parcel = Parcel.obtain();
        ((Notification) intent.getParcelableExtra("notification")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The notification survives a write and read through a Parcel with its ID 3 intact.
        assertEquals(3, Notification.CREATOR.createFromParcel(parcel).getId());
        NotificationActivity detail = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        assertEquals("Picture day is Thursday.", ((TextView) detail.findViewById(R.id.detailDescriptionLabel)).getText().toString());

        touch(messages, MotionEvent.ACTION_DOWN, 10);
        touch(messages, MotionEvent.ACTION_MOVE, 200);
        // A drag of 190 pixels along x with no vertical movement opens the row's swipe menu as a
        // popup.
        touch(messages, MotionEvent.ACTION_UP, 200);
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        TextView delete = (TextView) ((ViewGroup) menu.getContentView()).getChildAt(0);
        assertEquals("DELETE", delete.getText().toString());
        // Deleting closes the popup and removes the row, so the remaining message moves to index 0
        // of both the list and the handler.
        delete.performClick();
        assertFalse(menu.isShowing());
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("Book fair", NotificationsHandler.getInstance(app()).getMessages().get(0).getTitle());
    }

    @Test
    public void aNewTokenIsRegisteredOnlyWhileSignedIn() {
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onNewToken("t1");
        // No user is signed in, so no service is started.
        assertNull(shadowOf(app()).getNextStartedService());

        signIn("jdoe", "secret1");
        // Clears the registration started by sign-in, so the next check sees only the one from
        // onNewToken.
        shadowOf(app()).clearStartedServices();
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onNewToken("t2");
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(RegisterFCMIntentService.class.getName(), service.getComponent().getClassName());
    }
}
