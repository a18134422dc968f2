package com.ralvimex.drive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackendServer;
import standin.OtpService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app the way Android would, in Robolectric, against the
 * stand-in servers: the Application, then the launcher activity from the manifest, following each
 * screen the app opens; then saves a picture of the screen it reached as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer backend = TestSupport.backend(app);
        // Only constructed for its effect on the backend; the object is not kept.
        new OtpService(backend);
        // Sends the app's OTP calls to the local backend instead of a real one.
        new PreferenceStore(app).putString("OTPURL", backend.url());
        TestSupport.prepareDevice();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // Each screen the app starts is built and set up in turn. The chain ends when none starts
        // within nextScreen's wait, and the last one built is pictured.
        for (Intent next = launch; next != null; next = nextScreen(app)) {
            // Needs an explicit intent, because the component gives the activity class to build.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
        }
        View root = shown.getWindow().getDecorView();
        // Uses the decor view's size after setup's layout. createBitmap throws on a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen reached: " + shown.getClass().getSimpleName() + ", saved as " + out.getAbsolutePath());
        backend.stop();
    }

    /** The next screen the app starts within a few seconds, or null when it stays where it is. */
    private static Intent nextScreen(Application app) throws InterruptedException {
        // 600 tries of at least 5 ms each give about 3 seconds, plus the time spent idling.
        for (int tries = 0; tries < 600; tries++) {
            // Starts posted to the main looper happen only when it is idled.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(5);
        }
        return null;
    }
}
