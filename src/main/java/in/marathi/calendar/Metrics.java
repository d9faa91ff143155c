/*
 * Gates Firebase Analytics events behind a static consent flag. When no FirebaseApp is
 * initialised, allow returns without changing anything, so the flag stays false and log drops
 * every event.
 */
package in.marathi.calendar;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

final class Metrics {

    private static boolean enabled;

    static void allow(Context context, boolean allow) {
        if (FirebaseApp.getApps(context).isEmpty()) return;
        enabled = allow;
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(allow);
    }

    static void log(Context context, String event, String value) {
        if (!enabled) return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, value);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }
}
