/*
 * Robolectric tests of the EMS trip screens against a BackendServer started for each test. A job
 * packet given to HomePage must open EmsTripStart and store the trip. The finish button leads to
 * EmsTripEnd, whose summary shows the counts on the trip's row, and its finish returns home. They
 * also check that a second job replaces an open trip, and that EmsTripStart with no trip row sends
 * the driver home.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.aldetec.DriveDatabase;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EmsTripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test; tearDown stops it so the next test can start its own.
        backend = TestSupport.backend(app);
        TestSupport.prepareDevice();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Reads a TextView's text by id inside any view, such as a list row.
     */
    private static String text(android.view.View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void anEmsJobCommandRunsTheTripToItsEndAndHome() {
        DriveDatabase db = new DriveDatabase(app);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // Fields are split by "|", shift type and place by "/", employees by ";" and each
        // employee's fields by "~".
        home.onMessage("$SUNEMSJOB|7|T500|Login/Tech Park|09:30/2026-12-12|"
                + "E1~Asha~12 MG Road~P~12.97~77.59~F~1~0~07:15~9000000001~0~tok1;"
                + "E2~Ravi~Indiranagar~P~12.98~77.64~M~2~0~07:30~9000000002~0~tok2|$");
        // Asserts that HomePage started EmsTripStart.
        nextStarted(EmsTripStart.class);
        assertEquals("T500", prefs.getString("TRIPID", ""));
        assertTrue(prefs.getBoolean("TRIPAVAILABLE", false));

        EmsTripStart start = Robolectric.buildActivity(EmsTripStart.class).setup().get();
        RecyclerView employees = start.findViewById(R.id.recycler_view_empdetails);
        // The list fills asynchronously, so wait before reading it.
        waitUntil("employees shown", () -> employees.getAdapter().getItemCount() == 2);
        // Measuring and laying out makes the RecyclerView create its row views; without it the
        // view holder lookup returns null.
        employees.measure(0, 0);
        employees.layout(0, 0, 1080, 1920);
        // Position 1 is the second employee of the packet.
        assertEquals("Ravi", text(employees.findViewHolderForAdapterPosition(1).itemView, R.id.txt_empname));
        assertEquals("T500", text(start, R.id.txt_tripcode));
        // Shift type is the part of "Login/Tech Park" before the slash.
        assertEquals("Login", text(start, R.id.txt_shifttype));
        assertEquals("09:30", text(start, R.id.txt_shifttime));

        // during the trip the employees' logins and the distance are counted on the trip's row
        db.updateEmsTripMasterField("LOGIN", "1", "T500");
        db.updateEmsTripMasterField("NOSHOW", "2", "T500");
        // Stored as "12.5KM" and expected on the summary as "12.5 Km".
        db.updateEmsTripMasterField("JOBKM", "12.5KM", "T500");
        start.findViewById(R.id.txt_tripfinish).performClick();
        nextStarted(EmsTripEnd.class);

        EmsTripEnd end = Robolectric.buildActivity(EmsTripEnd.class).setup().get();
        // The summary loads asynchronously; the trip id appearing marks it done.
        waitUntil("summary shown", () -> text(end, R.id.inTripid).equals("T500"));
        assertEquals("1", text(end, R.id.inNoOfLogin));
        assertEquals("2", text(end, R.id.inNoOfNoShow));
        // Logouts were never written, so the count shows 0.
        assertEquals("0", text(end, R.id.inNoOfLogout));
        assertEquals("12.5 Km", text(end, R.id.ingpsodometer));
        end.findViewById(R.id.rl_finish).performClick();
        nextStarted(HomePage.class);
        // Finishing the trip must store show_ems_feedback as false.
        assertFalse(prefs.getBoolean("show_ems_feedback", true));
    }

    @Test
    public void aNewJobTakesThePlaceOfATripLeftOpen() {
        // Trip T400 is left open with no finish.
        Robolectric.buildActivity(HomePage.class).setup().get().onMessage("$SUNEMSJOB|7|T400|Login/Tech Park|09:30/2026-12-12|"
                + "E1~Asha~12 MG Road~P~12.97~77.59~F~1~0~07:15~9000000001~0~tok1|$");
        nextStarted(EmsTripStart.class);
        // A second job with trip T500 and a Logout shift arrives while T400 is still open.
        Robolectric.buildActivity(HomePage.class).setup().get().onMessage("$SUNEMSJOB|8|T500|Logout/Tech Park|18:30/2026-12-12|"
                + "E2~Ravi~Indiranagar~D~12.98~77.64~M~1~0~19:15~9000000002~0~tok2|$");
        nextStarted(EmsTripStart.class);

        EmsTripStart start = Robolectric.buildActivity(EmsTripStart.class).setup().get();
        // Waits until the trip code is filled in; it must then be T500, not T400.
        waitUntil("trip shown", () -> !text(start, R.id.txt_tripcode).isEmpty());
        assertEquals("T500", text(start, R.id.txt_tripcode));
        assertEquals("Logout", text(start, R.id.txt_shifttype));
    }

    @Test
    public void aMissingTripRowSendsTheDriverHome() {
        // Opened with no job received, so no trip row exists.
        Robolectric.buildActivity(EmsTripStart.class).setup();
        nextStarted(HomePage.class);
        // The screen tells the driver why it closed.
        assertEquals("Trip is ForceClosed / Completed", ShadowToast.getTextOfLatestToast());
    }
}
