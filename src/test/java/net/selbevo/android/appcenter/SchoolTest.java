/*
 * Robolectric tests of the school screens: the group list and search on SearchActivity, the result
 * list, a school's page and its menu of apps. Each test builds a screen from an Intent with one
 * string extra and calls settle. It then reads views, or the Intent that lastStarted returns for
 * the last tap or click. The asserted names, numbers and localhost:8765 URLs must match the data
 * the screens load, so both change together.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import net.selbevo.android.appcenter.util.SchoolSearchSuggestionProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SchoolTest extends AppTest {

    /**
     * Robolectric's setup runs create, start and resume on a screen whose Intent holds key and
     * value as a string extra. settle is called only after setup, so every assertion comes after
     * whatever work the new screen started.
     */
    private <T extends Activity> T open(Class<T> screen, String key, String value) {
        T activity = Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra(key, value)).setup().get();
        settle();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void schoolGroupsAreListedAndOpen() {
        ListView groups = open(SearchActivity.class, "none", "").findViewById(R.id.list_view);

        assertEquals(3, groups.getAdapter().getCount());
        assertEquals("Elementary Schools", rowText(groups, 0, R.id.label));
        // Rows lead to two kinds of screen: row 0 starts the result list with the group code ELEM,
        // while row 2 starts LinkViewActivity with a page URL in EXTRA_TEXT.
        tapRow(groups, 0);
        Intent results = lastStarted();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("ELEM", results.getStringExtra("code"));
        tapRow(groups, 2);
        Intent link = lastStarted();
        assertEquals(LinkViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://localhost:8765/charter.html", link.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnreachableServiceIsSaid() throws Exception {
        // stopStandIn is called before the screen opens, and the screen must then show the
        // unavailable-service toast.
        stopStandIn();
        open(SearchActivity.class, "none", "");
        assertEquals("Service unavailable at this time", toast());
    }

    @Test
    public void aSearchListsTheMatchingSchoolsAndIsKeptAsASuggestion() {
        // Sends the search as the system search dialog does, as ACTION_SEARCH with the text in
        // SearchManager.QUERY; SearchActivity is expected to hand it on to SearchResultsActivity.
        Intent intent = new Intent(app(), SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Northside Middle");
        Robolectric.buildActivity(SearchActivity.class, intent).setup();
        settle();
        Intent results = lastStarted();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());

        // The forwarded Intent is replayed into a new SearchResultsActivity, because Robolectric
        // only records a started activity and never launches it.
        ListView schools = Robolectric.buildActivity(SearchResultsActivity.class, results).setup().get().findViewById(R.id.list_view);
        settle();
        assertEquals(1, schools.getAdapter().getCount());
        assertEquals("Northside Middle", rowText(schools, 0, R.id.label));
        // The count is not pluralised, so one match reads "1 schools found".
        assertEquals("1 schools found", toast());
        // The query goes out form-encoded, the space as "+": "Northside Middle" becomes
        // value=Northside+Middle.
        servedLine("GET /api/schools/search/?value=Northside+Middle");

        Uri suggestions = Uri.parse("content://" + SchoolSearchSuggestionProvider.AUTHORITY + "/suggestions");
        // The saved suggestion is polled with waitUntil rather than queried once, so the check
        // does not depend on when the save finishes; it passes once the first row's query column
        // equals the search text.
        waitUntil(() -> {
            Cursor c = app().getContentResolver().query(suggestions, new String[]{"query"}, null, null, null);
            return c != null && c.moveToFirst() && "Northside Middle".equals(c.getString(0));
        });

        // A search with no match still shows one message row, and tapping it starts nothing.
        ListView none = open(SearchResultsActivity.class, "searchQuery", "Nowhere").findViewById(R.id.list_view);
        assertEquals("No schools like that were found", rowText(none, 0, R.id.label));
        tapRow(none, 0);
        assertEquals(null, lastStarted());
    }

    @Test
    public void groupResultsOpenASchool() {
        ListView schools = open(SearchResultsActivity.class, "code", "MID").findViewById(R.id.list_view);

        assertEquals(2, schools.getAdapter().getCount());
        assertEquals("Lakeview Middle", rowText(schools, 0, R.id.label));
        tapRow(schools, 0);
        Intent school = lastStarted();
        assertEquals(SchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("0202", school.getStringExtra("number"));
        assertEquals("Results", school.getStringExtra("schoolBackTitle"));
    }

    @Test
    public void aSchoolPageShowsItsDetailsAppsAndActions() {
        // Robolectric's package manager reports telephony before the page is built; the phone
        // button is checked below under that setting.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SchoolActivity school = open(SchoolActivity.class, "number", "0101");

        assertEquals("Northside Elementary", text(school, R.id.SchoolName));
        assertEquals("100 North Ave\nSpringfield, FL 33101", text(school, R.id.Address));
        assertEquals("305-555-0101", text(school, R.id.PhoneNumber));
        assertEquals("Mon-Fri 8:00-14:30\nOffice 7:30-16:00\n", text(school, R.id.Hours));
        assertEquals("Yes", text(school, R.id.Uniforms));
        assertNotNull(((ImageView) school.findViewById(R.id.SchoolLogo)).getDrawable());
        assertEquals("Sports", ((Button) school.findViewById(R.id.SchoolApp3)).getText().toString());

        school.findViewById(R.id.SchoolApp1).performClick();
        assertEquals("http://localhost:8765/schools/0101/calendar.html", lastStarted().getStringExtra(Intent.EXTRA_TEXT));
        school.findViewById(R.id.SchoolApp4).performClick();
        assertEquals(SchoolMenuActivity.class.getName(), lastStartedClass());
        school.findViewById(R.id.PhoneButton).performClick();
        assertEquals("tel:305-555-0101", lastStarted().getDataString());
        school.findViewById(R.id.MapButton).performClick();
        // The map query keeps the address's newline and comma and turns each space into "+": "100
        // North Ave\nSpringfield, FL 33101" becomes "100+North+Ave\nSpringfield,+FL+33101".
        assertEquals("geo:0,0?q=100+North+Ave\nSpringfield,+FL+33101", lastStarted().getDataString());
        school.findViewById(R.id.EmailButton).performClick();
        assertEquals("mailto:office@northside.example", lastStarted().getDataString());
        school.findViewById(R.id.WebButton).performClick();
        assertEquals("http://localhost:8765/schools/0101.html", lastStarted().getStringExtra(Intent.EXTRA_TEXT));
        school.findViewById(R.id.Share).performClick();
        // The started Intent carries the share Intent in EXTRA_INTENT, as a chooser does, so the
        // text is read from the inner one.
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text lists name, address, "PH:" phone, "FAX:" fax and the school's page URL,
        // one per line, with no trailing newline.
        assertEquals("Northside Elementary\n100 North Ave\nSpringfield, FL 33101\nPH: 305-555-0101\nFAX: 305-555-0102\n"
                + "http://localhost:8765/schools/0101.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMessageBoardSchoolShowsItsBoardAndAnUnknownOneNothing() {
        SchoolActivity board = open(SchoolActivity.class, "number", "0202");
        assertEquals(View.VISIBLE, board.findViewById(R.id.TableLayoutWeb).getVisibility());
        assertEquals("http://localhost:8765/board/0202.html",
                shadowOf((WebView) board.findViewById(R.id.webView)).getLastLoadedUrl());

        SchoolActivity unreadableColor = open(SchoolActivity.class, "number", "0303");
        assertEquals("Northside Middle", text(unreadableColor, R.id.SchoolName));

        // An unknown number leaves the name empty, and the social bar must still be visible.
        SchoolActivity unknown = open(SchoolActivity.class, "number", "9999");
        assertEquals("", text(unknown, R.id.SchoolName));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.SocialNavBar).getVisibility());
    }

    @Test
    public void theSchoolMenuListsItsAppsOrSaysThereAreNone() {
        ListView apps = open(SchoolMenuActivity.class, "number", "0101").findViewById(R.id.list_view);

        assertEquals(5, apps.getAdapter().getCount());
        assertEquals("Clubs", rowText(apps, 4, R.id.label));
        tapRow(apps, 4);
        Intent web = lastStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8765/schools/0101/clubs.html", web.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("#2E7D32", web.getStringExtra("bannerColor"));

        ListView none = open(SchoolMenuActivity.class, "number", "0303").findViewById(R.id.list_view);
        assertEquals("No Menu items found", rowText(none, 0, R.id.label));
    }
}
