/*
 * Thin static wrapper over Firebase Analytics: every logging call goes through getTracker, which
 * creates the FirebaseAnalytics instance on first use and returns that same instance afterwards.
 * Errors are logged as an "exception" event carrying a description, and other events carry at most
 * one "value" parameter.
 */
package nl.quabeno.lowcost.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FirebaseAnalytics getTracker(Context ctx) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        }
        return mFirebaseAnalytics;
    }

    public static void logError(Context ctx, String description) {
        Bundle b = new Bundle();
        b.putString("description", description);
        getTracker(ctx).logEvent("exception", b);
    }

    public static void logEvent(Context ctx, String event_name, Object parameter) {
        Bundle b = new Bundle();
        // Only String, Long and Integer become a "value" parameter; null or any other type sends
        // the event with an empty bundle.
        if (parameter != null) {
            if (parameter instanceof String) {
                b.putString("value", (String) parameter);
            } else if (parameter instanceof Long) {
                b.putLong("value", (Long) parameter);
            } else if (parameter instanceof Integer) {
                b.putInt("value", (Integer) parameter);
            }
        }
        getTracker(ctx).logEvent(event_name, b);
    }

    public static void setScreen(Activity activity, String screen) {
        // The screen string is passed as both the screen name and the screen class override.
        getTracker(activity).setCurrentScreen(activity, screen, screen);
    }
}
