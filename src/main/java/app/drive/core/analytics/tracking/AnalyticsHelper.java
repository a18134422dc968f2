/*
 * Wraps one FirebaseAnalytics instance, created lazily from the application object on the first
 * getInstance call. It sets the user id and logs named events tagged with the calling screen.
 */
package app.drive.core.analytics.tracking;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvimex.drive.appcontroller.MyApplication;

/** The app's analytics: who the driver is and what they open, through Firebase Analytics. */
public class AnalyticsHelper {

    private static AnalyticsHelper instance;
    private final FirebaseAnalytics analytics;

    private AnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * synchronized so two threads calling at once cannot build two instances.
     */
    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper(MyApplication.getInstance());
        }
        return instance;
    }

    public void setUser(String userId) {
        analytics.setUserId(userId);
    }

    public void trackEvent(Context context, String name) {
        Bundle params = new Bundle();
        // Tags the event with the simple class name of the given context; e.g. an activity of
        // class MainActivity gives "MainActivity".
        params.putString("screen", context.getClass().getSimpleName());
        analytics.logEvent(name, params);
    }
}
