/*
 * Reads force_update_required and force_update_currentversion from Firebase Remote Config. When an
 * update is required and the published version string differs from this build's
 * ErrorLogger.getAppVersion, it passes the listener a Play Store link built from the package name.
 * Callers chain with(context), onUpdateNeeded(listener) and then the builder's check(), which
 * builds the checker and runs it at once.
 */
package app.ids.core.update;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralvimex.drive.utilities.ErrorLogger;

/**
 * The force-update gate: when Remote Config says an update is required and publishes another
 * version than this build's, the listener is asked to send the driver to the store.
 */
public class ForceUpdateChecker {

    public interface OnUpdateNeededListener {
        void showForceUpdate(String playStoreLink);
    }

    private final Context context;
    private final OnUpdateNeededListener listener;

    private ForceUpdateChecker(Context context, OnUpdateNeededListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Reads whatever values Remote Config currently holds; this class neither fetches nor
        // activates new ones.
        if (remoteConfig.getBoolean("force_update_required")) {
            String currentVersion = remoteConfig.getString("force_update_currentversion");
            // TextUtils.equals treats two nulls as equal. For example, published "2.4" against
            // build "2.3" asks for the update, while equal strings do not.
            if (!TextUtils.equals(currentVersion, ErrorLogger.getAppVersion(context)) && listener != null) {
                listener.showForceUpdate("https://play.google.com/store/apps/details?id=" + context.getPackageName());
            }
        }
    }

    public static class Builder {
        private final Context context;
        private OnUpdateNeededListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener listener) {
            this.listener = listener;
            return this;
        }

        public ForceUpdateChecker check() {
            ForceUpdateChecker checker = new ForceUpdateChecker(context, listener);
            checker.check();
            return checker;
        }
    }
}
