/*
 * Robolectric tests of how ServerMessageBuilder and PreferenceStore work together. They check
 * packet fields and numbering, that the login reply is stored under the keys later read, and that
 * writes tell a registered listener.
 */
package app.aldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void packetsDropEmptyFieldsAndNumberEachSend() {
        PreferenceStore prefs = new PreferenceStore(context);
        // The shift id the packet carries after the version.
        prefs.putString("SHIFTID", "S9");
        ServerMessageBuilder builder = new ServerMessageBuilder(context);
        String first = builder.buildFcmRegistration("tok");
        String second = builder.buildFcmRegistration("");
        // The app version the packets are expected to carry.
        String version = "1.0";
        // First send is numbered 1, with the token, version and shift in that order.
        assertTrue(first, first.startsWith("$SUNFCMREG|1|tok|" + version + "|S9|"));
        assertTrue(first, first.endsWith("|$"));
        // Second send is numbered 2 and the empty token leaves no empty slot between number and
        // version.
        assertTrue("the empty token leaves no slot: " + second, second.startsWith("$SUNFCMREG|2|" + version + "|S9|"));
    }

    @Test
    public void loginReplyIsReadBackWhereThePacketsLookForIt() throws Exception {
        PreferenceStore prefs = new PreferenceStore(context);
        JSONObject reply = new JSONObject()
                .put("CancelReasons", "").put("CreateWallet", "").put("DriverAddress", "").put("DriverImage", "")
                .put("DriverName", "Ravi").put("FacilityDetails", "").put("GpsOdometer", "1200.5")
                .put("PollingStatus", "1").put("Rating", "4").put("SSOToken", "sso").put("VendorId", 7)
                .put("DefaultLanguage", "en").put("PoweredBy", "").put("OtpVerification", "true")
                .put("Categories", new JSONArray()).put("ShiftId", "S9").put("DiscVisibleStatus", "1")
                .put("DiscBaseURL", "http://127.0.0.1/").put("DiscClientToken", "client").put("SaltKey", "salt")
                .put("LatestVersion", "1.0");
        // Saves every field of the reply for the later reads.
        prefs.saveLoginResponse(reply);

        // The integer 7 is read back as the string "7".
        assertEquals("7", prefs.getValue("VendorId"));
        assertEquals("1200.5", prefs.getValue("GpsOdometer"));
        assertEquals("S9", prefs.getStoredString("ShiftId", ""));
        // The reply has no MDTIntegration, yet false is read despite the default true, so saving
        // writes it.
        assertEquals(false, prefs.getBoolean("MDTIntegration", true));
        String packet = new ServerMessageBuilder(context).buildNetworkMessageWithType("SUNDRIVENETCHG", 1);
        // The packet holds the stored vendor id 7 after "1|0|", followed by "N/A".
        assertTrue(packet, packet.contains("|1|0|7|N/A|"));
        // Signing must give a non-empty result once the client token is stored.
        assertTrue("signed with the stored client token", !new ServerMessageBuilder(context).signWithClientToken("u").isEmpty());
    }

    @Test
    public void tripAvailableWritesTellTheListener() {
        List<String> heard = new ArrayList<>();
        // Only registers the listener; the write goes through another instance.
        new PreferenceStore(context, heard::add);
        new PreferenceStore(context).putBoolean("TRIPAVAILABLE", true);
        // Exactly one key is heard, the one written.
        assertEquals(List.of("TRIPAVAILABLE"), heard);
        assertTrue(new PreferenceStore(context).getBoolean("TRIPAVAILABLE", false));
    }
}
