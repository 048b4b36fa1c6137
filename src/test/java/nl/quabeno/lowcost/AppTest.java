/*
 * Base class for the Robolectric app tests. It starts FareApiStub once per test class and offers
 * helpers that launch the search screen through the launcher intent, type into fields, submit a
 * route and wait for the next screen. waitFor is the shared way to synchronise: each helper that
 * sets off background work idles the main looper in a loop until its condition holds, so results
 * that worker threads post back get delivered before any assert reads them.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import fareapi.FareApiStub;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the fare API stand-in, started once for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startFareApi() throws Exception {
        FareApiStub.start();
    }

    /** Idles the main looper, letting background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Deadline 30 seconds ahead; the condition is checked before the deadline, so a condition
        // that holds on the last pass still returns normally.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the queued main-thread work first, so callbacks posted by background threads
            // have landed before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                // A short sleep gives background threads time to post more work instead of
                // spinning on an idle looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as the launcher does: the activity the manifest names for MAIN/LAUNCHER. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Resolves the activity the manifest marks MAIN/LAUNCHER instead of naming a class, so
        // these tests follow any change of launcher activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        Class<? extends Activity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activity, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static SearchActivity launchSearch() throws ClassNotFoundException {
        // The cast throws ClassCastException if the launcher activity is not a SearchActivity.
        return (SearchActivity) launch().get();
    }

    static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the route and presses Search. */
    static void submit(SearchActivity activity, String from, String to) {
        type(activity, R.id.departureAutoComplete, from);
        type(activity, R.id.destinationAutoComplete, to);
        activity.onClickSearch(null);
    }

    /** Searches and waits until the app opens the next screen. */
    static Intent search(SearchActivity activity, String from, String to) {
        submit(activity, from, to);
        // A one-element array lets the lambda store the intent it found, since a local variable
        // captured by a lambda must be effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static ChaserSession session(Intent results) {
        return (ChaserSession) results.getSerializableExtra("session");
    }

    static void assertStarted(Activity activity, String action) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(action, intent.getAction());
    }
}
