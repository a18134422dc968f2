/*
 * Feeds push messages straight into MyFirebaseMessagingService.onMessageReceived and checks what
 * each kind causes. A message can change a stored setting, queue log work, start TrackingService
 * with a notification, or open a chat notification. Some are forwarded as commands, going to
 * GPRSService's handler when the app is in front or launching SplashScreen when it is not.
 * Commands reach the list through the static handler set in setUp; tearDown removes it so no later
 * test keeps writing into this instance's list. A new token is kept in preferences and registered
 * with the backend.
 */
package com.ralvimex.drive.listeners;

import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvimex.drive.activity.SplashScreen;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.services.TrackingService;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;
import com.ralvimex.drive.workmanager.SendLogData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private MyFirebaseMessagingService service;
    /**
     * Every command the service passes to GPRSService's handler, in arrival order.
     */
    private final List<String> commands = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        GPRSService.setCommandHandler(commands::add);
    }

    @After
    public void tearDown() {
        GPRSService.setCommandHandler(null);
        backend.stop();
    }

    private void push(String message) {
        // Wraps the text as the data payload under "message", with no notification part.
        service.onMessageReceived(new RemoteMessage("server", Map.of("message", message), null));
    }

    private Notification lastNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0; these tests expect each new one from the
        // service to be found there.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void serverSettingsAndServiceCommands() throws Exception {
        // The URL after "~" is kept as the secondary domain.
        push("$SUNBASEURL~http://127.0.0.1:9/api/");
        assertEquals("http://127.0.0.1:9/api/", new PreferenceStore(app).getString("SECONDARYDOMAIN", ""));

        push("$GETMEMORYDETAILS|#");
        // Log collection runs as WorkManager work tagged with SendLogData's class name, so a
        // non-empty list means it was queued.
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(SendLogData.class.getName()).get().isEmpty());

        // The text between the first two "|" is both a reason to start TrackingService and the
        // text of the notification it posts.
        push("$SUNSTARTSERVICE|Tracking resumed|#");
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Tracking resumed", shadowOf(lastNotification()).getContentText().toString());
    }

    @Test
    public void commandsGoToTheScreenInFrontOrOpenTheApp() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo inFront = new ActivityManager.RunningAppProcessInfo();
        inFront.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        inFront.pkgList = new String[]{app.getPackageName()};
        // One foreground process listing this package makes the app count as in front.
        shadowOf(am).setProcesses(List.of(inFront));
        push("$SUNJOBPING|7|#");
        // The command is delivered through the main looper, so it must run before the list is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("$SUNJOBPING|7|#"), commands);

        // With no processes listed the app is not in front, so the command goes to SplashScreen as
        // the ONESIGNALMSG extra instead.
        shadowOf(am).setProcesses(new ArrayList<>());
        push("$SUNJOBPING|8|#");
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertEquals("$SUNJOBPING|8|#", splash.getStringExtra("ONESIGNALMSG"));
        // Still one entry: the second command did not also reach the handler.
        assertEquals(1, commands.size());
    }

    @Test
    public void chatAndPlainNotifications() {
        // Split on "|", the third field becomes the chatUrl extra of the tap intent and the sixth
        // is the text shown.
        push("$CUSTOMERCHAT|1|http://127.0.0.1:9/chat/55|x|y|Where are you?|#");
        Intent tap = shadowOf(lastNotification().contentIntent).getSavedIntent();
        assertEquals("http://127.0.0.1:9/chat/55", tap.getStringExtra("chatUrl"));
        assertEquals("Where are you?", shadowOf(lastNotification()).getContentText().toString());

        // A message with no data but a notification body is shown as it is and never treated as a
        // command.
        service.onMessageReceived(new RemoteMessage("server", Map.of(), new RemoteMessage.Notification("Shift starts at 9")));
        assertEquals("Shift starts at 9", shadowOf(lastNotification()).getContentText().toString());
        assertTrue(commands.isEmpty());
    }

    @Test
    public void aNewTokenIsKeptAndRegistered() {
        service.onNewToken("tok-123");
        PreferenceStore prefs = new PreferenceStore(app);
        assertEquals("tok-123", prefs.getString("FCMTOKENID", ""));
        assertTrue(prefs.getBoolean("ISFCMREGISTERED", false));
        // The token is sent between "|" separators inside a packet to FireBaseAppRegistration.
        waitUntil("registered", () -> backend.packetsAt("FireBaseAppRegistration").stream().anyMatch(p -> p.contains("|tok-123|")));
    }
}
