/*
 * Robolectric tests of the screens reached from the driver profile and of other standalone
 * screens. They cover setting the driver's address on a map, the location-off path through the
 * system settings, release of Play services clients, the score and document views, the settings
 * headers and the safety video's result. setUp registers a vendor, vehicle and driver on the
 * BackendServer, with document URL templates, and creates a ProfileService that keeps the
 * addresses the app sends. profile() logs in and opens DriverProfile through HomePage's menu;
 * setLocation and sendsAddress build on it. tearDown destroys any services a test collected, stops
 * the backend and clears the video table.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.youtube.player.YouTubePlayerView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import playservices.PlaceSearchActivity;
import playservices.ShadowGoogleApiClientBuilder;
import playservices.StandInMap;
import standin.BackendServer;
import standin.Fleet;
import standin.ProfileService;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);
    private BackendServer backend;
    private ProfileService profiles;
    /**
     * Starts empty, so tearDown's forEach does nothing in tests that never collect services.
     */
    private Collection<ServiceController<? extends Service>> services = Collections.emptyList();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        profiles = new ProfileService(backend);
        TestSupport.prepareDevice();
        backend.fleet.addVendor(3, "Metro Cabs", "EMS");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        Fleet.Driver driver = backend.fleet.addDriver("9876543210", "Ravi", "D55");
        driver.driverScore = "87";
        driver.vehicleScore = "92";
        // The <vehiclenum> and <vendorid> placeholders must be filled with the logged-in vehicle
        // number and its vendor id 3, as the document test's expected URLs show.
        driver.driverDocuments = "http://docs.example/vehicle?no=<vehiclenum>&vendor=<vendorid>";
        driver.auditDocuments = "http://docs.example/audit/<vendorid>/<vehiclenum>";
    }

    /** The profile as a logged-in driver opens it: from HomePage's menu. */
    private DriverProfile profile() {
        // Logging in starts HomePage; nextStarted supplies that intent to build it, and the
        // profile menu item then starts DriverProfile.
        TestSupport.loginWith("9876543210", "KA01AB1234");
        HomePage home = Robolectric.buildActivity(HomePage.class, nextStarted(HomePage.class)).setup().get();
        shadowOf(home).clickMenuItem(R.id.txt_driverprofile);
        return Robolectric.buildActivity(DriverProfile.class, nextStarted(DriverProfile.class)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        services.forEach(ServiceController::destroy);
        backend.stop();
        // VIDEOS is static and would outlive the test, so it is emptied here.
        YouTubePlayerView.VIDEOS.clear();
    }

    /** "Set my location" from the profile: its map's camera goes to the driver's GPS fix. */
    private SetDriverLocation setLocation(DriverProfile profile) {
        profile.findViewById(R.id.txt_setlocation).performClick();
        return Robolectric.buildActivity(SetDriverLocation.class, nextStarted(SetDriverLocation.class)).setup().get();
    }

    /** The address the map settled on shows, and "Change location" sends it with the map's centre. */
    private void sendsAddress(SetDriverLocation screen, String address, double latitude, double longitude) {
        // The last map in StandInMap.maps() belongs to the most recently built screen. Its camera
        // must sit on the given point to within 1e-9 degrees.
        GoogleMap map = StandInMap.maps().get(StandInMap.maps().size() - 1);
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-9);
        waitUntil("address shown", () -> address.equals(((EditText) screen.findViewById(R.id.address)).getText().toString()));
        screen.findViewById(R.id.btn_changelocation).performClick();
        // The send has finished once DriverAddress holds the address. After that, the copy
        // ProfileService kept for the driver's phone number is checked with a looser 1e-6
        // tolerance.
        waitUntil("address stored", () -> address.equals(prefs.getValue("DriverAddress", "")));
        ProfileService.Address kept = profiles.addresses.get("9876543210");
        assertEquals(address, kept.address);
        assertEquals(latitude, kept.latitude, 1e-6);
        assertEquals(longitude, kept.longitude, 1e-6);
        assertEquals("Address updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileSetsTheDriverAddress() throws Exception {
        // The first place lies at the coordinates of the fix below, and the second at the spot the
        // place search settles on later.
        backend.places.add(new BackendServer.Place("4 Residency Road, Bengaluru", 12.9700, 77.6000));
        backend.places.add(new BackendServer.Place("12 MG Road, Bengaluru", 12.9900, 77.6200));
        // The GPS and network providers get the same fix, so whichever one the screen asks for
        // yields the same point.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(12.9700);
            fix.setLongitude(77.6000);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        sendsAddress(setLocation(profile()), "4 Residency Road, Bengaluru", 12.9700, 77.6000);

        // Sending the address restarts DriverProfile, and the restarted profile shows the new
        // address.
        DriverProfile back = Robolectric.buildActivity(DriverProfile.class, nextStarted(DriverProfile.class)).setup().get();
        assertEquals("4 Residency Road, Bengaluru", ((TextView) back.findViewById(R.id.txt_address)).getText().toString());
        SetDriverLocation screen = setLocation(back);
        // Tapping the address field starts a search for result. The intent is made explicit with
        // the component that resolves it, so PlaceSearchActivity can be built from it.
        screen.findViewById(R.id.address).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Intent delivered = new Intent(asked.intent).setComponent(app.getPackageManager().resolveActivity(asked.intent, 0).getComponentInfo().getComponentName());
        PlaceSearchActivity search = Robolectric.buildActivity(PlaceSearchActivity.class, delivered).setup().get();
        // The search form's children are found by position: 0 is the query field, 1 the search
        // button and 2 the status text.
        ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("MG Road");
        form.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // With the geocoder returning nothing, the status reads "No place found" and the activity
        // stays open.
        assertEquals("No place found", ((TextView) form.getChildAt(2)).getText().toString());
        assertTrue(!search.isFinishing());
        Address found = new Address(Locale.ENGLISH);
        found.setAddressLine(0, "12 MG Road, Bengaluru");
        found.setLatitude(12.9900);
        found.setLongitude(77.6200);
        found.setCountryCode("IN");
        // The geocoder now returns one address, so the second search finishes the activity with a
        // result.
        shadowOf(search.geocoder).setFromLocation(List.of(found));
        form.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(search.isFinishing());
        // The search's result code and intent are handed back to the screen as the answer to the
        // request it made.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        sendsAddress(screen, "12 MG Road, Bengaluru", 12.9900, 77.6200);
    }

    @Test
    public void withLocationOffSetMyLocationSendsTheDriverToTheLocationSettings() throws Exception {
        DriverProfile profile = profile();
        // The started services are collected so that tearDown destroys them.
        services = TestSupport.runStartedServices().values();
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the location master switch and the GPS provider are turned off.
        shadowOf(device).setLocationEnabled(false);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SetDriverLocation screen = setLocation(profile);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The screen asks for the location settings for a result, and the same action also appears
        // in the application's queue of started activities.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Back from the settings with location still off: back to the profile.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A cancelled return with location still off starts DriverProfile again.
        nextStarted(DriverProfile.class);

        // Again, and this time the driver turns location on there: the tracking services take the
        // fix, and back on the screen its map's camera goes there.
        screen = setLocation(profile);
        ShadowLooper.idleMainLooper();
        asked = shadowOf(screen).getNextStartedActivityForResult();
        // Location is turned back on while the settings screen is open, and a fix with 5 m
        // accuracy arrives.
        shadowOf(device).setLocationEnabled(true);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9700);
        fix.setLongitude(77.6000);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(fix);
        // The main looper is run 11 seconds ahead so that work delayed by the services and the
        // screen runs before the result comes back.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        GoogleMap map = StandInMap.maps().get(StandInMap.maps().size() - 1);
        assertEquals(12.9700, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(77.6000, map.getCameraPosition().target.longitude, 1e-9);
        // Opened once more, and left before its map is ready.
        screen.onBackPressed();
        profile = Robolectric.buildActivity(DriverProfile.class, nextStarted(DriverProfile.class)).setup().get();
        profile.findViewById(R.id.txt_setlocation).performClick();
        Robolectric.buildActivity(SetDriverLocation.class, nextStarted(SetDriverLocation.class)).create().start().resume().pause();
    }

    @Test
    public void withLocationOffSetMyLocationLeavesNoPlayServicesClientConnectedOnceClosed() {
        DriverProfile profile = profile();
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is turned off here.
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The count of clients built so far is taken first, so that only the clients this screen
        // builds are checked.
        int before = ShadowGoogleApiClientBuilder.BUILT.size();
        profile.findViewById(R.id.txt_setlocation).performClick();
        // The screen goes through its whole lifecycle, up to destroy.
        Robolectric.buildActivity(SetDriverLocation.class, nextStarted(SetDriverLocation.class)).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        List<GoogleApiClient> built = ShadowGoogleApiClientBuilder.BUILT.subList(before, ShadowGoogleApiClientBuilder.BUILT.size());
        // At least one client must have been built, and none of them may still be connected or
        // connecting.
        assertTrue("each client built is released", !built.isEmpty() && built.stream().noneMatch(c -> c.isConnected() || c.isConnecting()));
    }

    @Test
    public void theLoginsScoresShowAndEachDocumentLoadsItsUrl() {
        DriverProfile first = profile();
        assertEquals("87", ((TextView) first.findViewById(R.id.txt_driverscore)).getText().toString());
        assertEquals("92", ((TextView) first.findViewById(R.id.txt_vehiclescore)).getText().toString());
        // Each case lists the button to tap, the heading expected and the URL expected, with the
        // templates filled by vehicle KA01AB1234 and vendor 3.
        String[][] cases = {
                {"vehicle", "Vehicle Document", "http://docs.example/vehicle?no=KA01AB1234&vendor=3"},
                {"audit", "Audit Document", "http://docs.example/audit/3/KA01AB1234"}};
        for (String[] c : cases) {
            // The vehicle case reuses the first profile. The audit case builds a new DriverProfile
            // without an intent, relying on the login already stored.
            DriverProfile profile = c[0].equals("vehicle") ? first : Robolectric.buildActivity(DriverProfile.class).setup().get();
            profile.findViewById(c[0].equals("vehicle") ? R.id.vehicle_doc : R.id.audit_doc).performClick();
            VmsDocument doc = Robolectric.buildActivity(VmsDocument.class, nextStarted(VmsDocument.class)).setup().get();
            assertEquals(c[1], ((TextView) doc.findViewById(R.id.txt_head)).getText().toString());
            assertEquals(c[2], shadowOf((WebView) doc.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void settingsHeadersOpenTheirPreferences() {
        // On a tablet's extra-large screen too.
        RuntimeEnvironment.setQualifiers("xlarge");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView headers = settings.getListView();
        // There are three headers, and each header's pane must contain the preference with that
        // key.
        String[] keys = {"example_text", "notifications_new_message_ringtone", "sync_frequency"};
        assertEquals(keys.length, headers.getAdapter().getCount());
        for (int i = 0; i < keys.length; i++) {
            // A header click starts SettingsPaneActivity. Its preference fragment is then found in
            // android.R.id.content.
            settings.onHeaderClick((PreferenceActivity.Header) headers.getAdapter().getItem(i), i);
            SettingsPaneActivity pane = Robolectric.buildActivity(SettingsPaneActivity.class, nextStarted(SettingsPaneActivity.class)).setup().get();
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) pane.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertNotNull(keys[i], fragment.findPreference(keys[i]));
            if (i == 0) {
                // "Display name", tapped: its dialog keeps the value typed there.
                fragment.getListView().getChildAt(0).performClick();
                ShadowLooper.idleMainLooper();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(android.R.id.edit)).setText("Ravi K");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals("Ravi K", PreferenceManager.getDefaultSharedPreferences(app).getString(keys[0], ""));
            }
        }
    }

    @Test
    public void theSafetyVideosEndReturns104() {
        // The video id that the activity plays is given a length of 90 000 ms.
        YouTubePlayerView.VIDEOS.put("sBPHxpyotmk", 90_000L);
        Safety_VideoActivity video = Robolectric.buildActivity(Safety_VideoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(!video.isFinishing());
        // Idling 90 seconds reaches the end of the video. The activity then finishes with result
        // code 104 and stores "finish" under Video_watched.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertTrue(video.isFinishing());
        assertEquals(104, shadowOf(video).getResultCode());
        assertEquals("finish", prefs.getString("Video_watched", ""));
    }
}
