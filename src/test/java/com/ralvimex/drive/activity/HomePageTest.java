/*
 * Robolectric tests that drive HomePage against a local BackendServer. The trips the backend holds
 * fill the COMPLETED and UPCOMING pages, each options-menu entry starts its own screen, and a
 * command the backend queues reaches the activity in front through GPRSService. setUp creates the
 * backend, prepares the device and stores a shift id before any activity is built; tearDown stops
 * the backend. Lists, deliveries and fragments appear asynchronously, so each check that depends
 * on them polls through TestSupport.waitUntil instead of asserting at once.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.fuelearnings.DriverFuelMyEarnings;
import com.ralvimex.drive.discounting.ClearForDiscount.ClearedForDiscountActivity;
import com.ralvimex.drive.discounting.DiscountingHistory.DiscountHistoryActvity;
import com.ralvimex.drive.discounting.Ledger.LedgerActivity;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.fragment.MyEarningsFragment;
import app.models.LocationHolder;
import standin.BackendServer;
import standin.Trips;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        TestSupport.prepareDevice();
        // The shift id goes into the PreferenceStore before any HomePage is built, so every screen
        // these tests create finds it there.
        new PreferenceStore(app).putString("SHIFTID", "1001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Finds the pager page tagged with the given tag and returns its RecyclerView. It waits until
     * the tagged view exists and its list also has an adapter, since the page can be present
     * before it is filled. The one-element array lets the lambda hand back the view it found,
     * because a lambda can only capture effectively final locals.
     */
    private RecyclerView page(HomePage home, String tag) {
        ViewPager pager = home.findViewById(R.id.viewpager);
        View[] page = new View[1];
        waitUntil(tag + " page filled", () -> (page[0] = pager.findViewWithTag(tag)) != null
                && ((RecyclerView) page[0].findViewById(R.id.recycler_view)).getAdapter() != null);
        return page[0].findViewById(R.id.recycler_view);
    }

    @Test
    public void shiftsListComesFromTheServerAndATripTapOpensItsDetails() throws Exception {
        // Two trips are added with true (EMS T900 and TAXI X5) and one with false (RAC R77), which
        // is why COMPLETED expects 2 items and UPCOMING 1. The EMS trip carries the details that
        // the tap below must forward.
        Trips.Trip done = backend.trips.add("EMS", "T900", "Night shift", "2026-12-11", true);
        done.details.put("TripCode", "T900");
        done.details.put("ShiftTime", "22:00");
        done.details.put("shiftType", "Login");
        done.details.put("facilityName", "Tech Park");
        // Employee records are separated by ';' and their fields by '~'.
        done.details.put("EmpDetails", "Asha~E1~a~b~c~F;Vikram~E2~a~b~c~M");
        backend.trips.add("RAC", "R77", "Airport", "2026-12-13", false).command = "$SUNRACTRIP|R77|$";
        backend.trips.add("TAXI", "X5", "Station", "2026-12-10", true);

        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        RecyclerView completed = page(home, "COMPLETED");
        assertEquals(2, completed.getAdapter().getItemCount());
        assertEquals(1, page(home, "UPCOMING").getAdapter().getItemCount());

        // The static LocationHolder is given a latitude before the tap, so the click runs with a
        // location in place.
        LocationHolder.latitude = 12.97;
        // The RecyclerView has no parent to size it, so it is measured and laid out at 480x800 by
        // hand. Without a layout it binds no view holders, and findViewHolderForAdapterPosition
        // would return null.
        completed.measure(0, 0);
        completed.layout(0, 0, 480, 800);
        completed.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = nextStarted(DriveTripDetails.class);
        // The details screen receives the trip as a JSON string in the TripDetails extra. The two
        // asserts show that position 0 is the EMS trip T900.
        JSONObject sent = new JSONObject(details.getStringExtra("TripDetails"));
        assertEquals("T900", sent.getString("TripCode"));
        assertEquals("EMS", sent.getString("JobType"));
    }

    @Test
    public void eachScreenNothingElseOpensHasItsEntry() {
        // An EarningsService is built on the backend before HomePage is set up; the instance
        // itself is not kept.
        new standin.EarningsService(backend);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        android.view.Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        // DiscVisibleStatus is not yet stored at this point, and with that the ledger entry is
        // hidden.
        assertFalse(menu.findItem(R.id.ledger).isVisible());

        // After DiscVisibleStatus is set to "1", a fresh menu is built so that onCreateOptionsMenu
        // reads the new value; the first menu keeps its old visibility.
        new PreferenceStore(app).putStartupString("DiscVisibleStatus", "1");
        menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        // Each row pairs a menu item id with the activity that selecting it must start.
        Object[][] entries = {
                {R.id.cleared_for_discounting, ClearedForDiscountActivity.class},
                {R.id.discounting_requests, DiscountHistoryActvity.class},
                {R.id.ledger, LedgerActivity.class},
                {R.id.action_fuel_earnings, DriverFuelMyEarnings.class},
                {R.id.action_trip_history, TripHistory.class},
                {R.id.action_settings, SettingsActivity.class},
                {R.id.btn_safetyvideo, Safety_VideoActivity.class},
                {R.id.txt_driverprofile, DriverProfile.class},
        };
        for (Object[] entry : entries) {
            assertTrue(menu.findItem((Integer) entry[0]).isVisible());
            // nextStarted is called once per row, so each entry is matched against the activity
            // its own selection started, not one left from an earlier row.
            home.onOptionsItemSelected(menu.findItem((Integer) entry[0]));
            nextStarted((Class<?>) entry[1]);
        }
        // The earnings entry starts no activity. It swaps MyEarningsFragment into R.id.homepage,
        // which appears asynchronously and is therefore waited for.
        home.onOptionsItemSelected(menu.findItem(R.id.action_earnings));
        waitUntil("earnings list shown", () -> home.getSupportFragmentManager().findFragmentById(R.id.homepage) instanceof MyEarningsFragment);
    }

    /** A screen that records the server commands it is given. */
    public static class CommandProbe extends BaseActivity {
        /**
         * Holds every message onServerMessage receives, in arrival order.
         */
        final List<String> commands = new ArrayList<>();

        @Override
        protected void onServerMessage(String message) {
            commands.add(message);
        }

        /**
         * Overridden with an empty body, so the probe does nothing with the session it is given.
         */
        @Override
        protected void initSession(PreferenceStore session) {
        }
    }

    @Test
    public void aPolledServerCommandReachesTheScreenInFront() {
        new PreferenceStore(app).putStartupString("JOBCHECKCOUNTER", "1");
        // One command is queued on the backend. The probe is built before GPRSService is created,
        // so it is the screen in front when the command arrives.
        backend.commands.add("$SUNPING|42|$");
        CommandProbe screen = Robolectric.buildActivity(CommandProbe.class).setup().get();
        ServiceController<GPRSService> service = Robolectric.buildService(GPRSService.class).create();
        // try/finally destroys the service even when the wait times out, so it does not keep
        // running into later tests.
        try {
            waitUntil("command delivered", () -> screen.commands.contains("$SUNPING|42|$"));
        } finally {
            service.destroy();
        }
    }
}
