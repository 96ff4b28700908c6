/*
 * Base class for the Robolectric tests. Before each test it clears the NotificationsHandler and
 * SQLiteDatabaseHandler singletons, starts stubs/services.py under python3 and waits for its
 * "ready" line. After that line, a daemon thread collects every line the process prints into
 * served. The helpers drive the app from the main looper: waitUntil polls with a 15 second limit,
 * settle waits for AsyncTasks and the looper to go quiet, servedLine waits for a logged request,
 * and signIn goes through the real login screen. After each test the process is destroyed and
 * waited for.
 */
package net.selbevo.android.appcenter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.selbevo.android.appcenter.util.LoginSessionHandler;
import net.selbevo.android.appcenter.util.NotificationsHandler;
import net.selbevo.android.appcenter.util.SQLiteDatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in services of stubs/ for each test and waits for the app's work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * CopyOnWriteArrayList because the reader thread appends while the test thread streams over
     * the list.
     */
    protected final List<String> served = new CopyOnWriteArrayList<>();
    private Process standIn;

    @Before
    public void startStandIn() throws Exception {
        // Only static fields whose type is the class itself are reset, meaning the singleton
        // instances; each test then gets fresh handlers bound to its own application.
        for (Class<?> c : new Class<?>[]{NotificationsHandler.class, SQLiteDatabaseHandler.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    // The null target works because these fields are static.
                    f.set(null, null);
                }
            }
        }
        // Merging stderr into stdout puts error output in served too, and it keeps an unread
        // stderr pipe from filling and blocking the process.
        standIn = new ProcessBuilder("python3", new File("stubs/services.py").getAbsolutePath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // The first line must be exactly "ready"; anything else, or end of stream, fails the test
        // before its body runs.
        assertTrue("stand-in did not start", "ready".equals(out.readLine()));
        Thread reader = new Thread(() -> {
            try {
                // readLine returns null once the process is destroyed, which ends the loop.
                for (String line; (line = out.readLine()) != null; ) served.add(line);
            } catch (Exception ignored) {
            }
        });
        // Daemon status keeps this thread from holding the JVM open after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            // Waiting for exit frees the port before the next test's process, or RulesTest's own
            // server, binds it.
            standIn.waitFor();
            standIn = null;
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time; after it, the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle() runs work posted to the main looper, such as AsyncTask results, which would
            // otherwise never be delivered in Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits until no AsyncTask is left running and the main looper is idle. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three must hold at once: an empty pool alone misses results that are still queued on
        // the looper.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The first line the stand-in printed that holds every part: a request the app sent. */
    protected String servedLine(String... parts) {
        // A line matches when it contains every part in any order, for example "main POST /token"
        // together with the refresh grant text.
        BooleanSupplier found = () -> served.stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
        waitUntil(found);
        // get() cannot come up empty here, because waitUntil has already seen a match and served
        // only grows.
        return served.stream().filter(l -> Arrays.stream(parts).allMatch(l::contains)).findFirst().get();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last activity the app started since the previous call. */
    protected Intent lastStarted() {
        Intent last = null;
        // This drains the whole queue, so a call also discards every earlier start; tests call it
        // before acting to reset. It returns null when nothing was started.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    protected String lastStartedClass() {
        Intent last = lastStarted();
        return last == null ? null : last.getComponent().getClassName();
    }

    protected SharedPreferences session() {
        // Mode 0 is MODE_PRIVATE, the same file the app's LoginSessionHandler.PREF_NAME refers to.
        return app().getSharedPreferences(LoginSessionHandler.PREF_NAME, 0);
    }

    /** Signs in through LoginActivity as a user does. */
    protected LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userID)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // Success finishes the login activity, and a refusal shows a toast; settle then lets any
        // work that follows finish.
        waitUntil(() -> login.isFinishing() || toast() != null);
        settle();
        return login;
    }

    protected View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter build a fresh row, not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected String rowText(AdapterView<?> list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** A tap on a row, as the list hands it to its click listener. */
    protected void tapRow(AdapterView<?> list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(row(list, position), position, position);
    }
}
