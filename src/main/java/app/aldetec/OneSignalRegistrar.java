/*
 * Initialises the OneSignal SDK with the app id from resources. When the device already has a
 * OneSignal user id, it stores that id with a registered flag in preferences and sends the server
 * a registration message built by ServerMessageBuilder.
 */
package app.aldetec;

import android.content.Context;

import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;
import com.ralvimex.drive.R;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.PreferenceStore;

/** Registers the device with OneSignal and tells the server its player id (SUNONESIGNALREG). */
public class OneSignalRegistrar {

    private final Context context;

    public OneSignalRegistrar(Context context) {
        this.context = context;
    }

    public void register() {
        String appId = context.getString(R.string.onesignal_app_id);
        OneSignal.initWithContext(context);
        OneSignal.setAppId(appId);
        OSDeviceState state = OneSignal.getDeviceState();
        // Until OneSignal has assigned an id, the state or its user id is null, and nothing is
        // stored or sent on this call.
        if (state != null && state.getUserId() != null) {
            PreferenceStore prefs = new PreferenceStore(context);
            prefs.putString("ONESIGNALID", state.getUserId());
            prefs.putBoolean("ISONESIGNALREGISTERED", true);
            new GPRSService().sendToServer(new ServerMessageBuilder(context).buildOneSignalRegistration(appId, state.getUserId()));
        }
    }
}
