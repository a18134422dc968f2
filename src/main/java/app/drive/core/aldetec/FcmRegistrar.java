/*
 * Asks Firebase Messaging for the device token asynchronously. On success it saves the token with
 * a registered flag and sends the server a registration message. A failed lookup stores and sends
 * nothing.
 */
package app.drive.core.aldetec;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.ServerMessageBuilder;

/** Fetches the FCM token, keeps it (FCMTOKENID, ISFCMREGISTERED) and tells the server (SUNFCMREG). */
public class FcmRegistrar {

    private final Context context;

    public FcmRegistrar(Context context) {
        this.context = context;
    }

    public void register() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            PreferenceStore prefs = new PreferenceStore(context);
            prefs.putString("FCMTOKENID", token);
            prefs.putBoolean("ISFCMREGISTERED", true);
            // Runs in the task's success callback, after register() has already returned.
            new GPRSService().sendToServer(new ServerMessageBuilder(context).buildFcmRegistration(token));
        });
    }
}
