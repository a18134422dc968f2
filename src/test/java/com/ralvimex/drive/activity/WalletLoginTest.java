/*
 * Drives a driver login through the wallet screen against a BackendServer and a WalletService
 * wired to it. setUp registers a vendor, a vehicle under that vendor and a driver flagged for
 * wallet creation. It also points the stored WALLETURL at the backend, so the app's wallet calls
 * reach the WalletService. The first case follows login, wallet OTP entry and verification through
 * to HomePage, then checks the issued token and the stored login state. The second makes the
 * wallet query answer with plain text and expects a failure toast.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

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

import standin.BackendServer;
import standin.WalletService;

@RunWith(RobolectricTestRunner.class)
public class WalletLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private WalletService wallet;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        // Both keys are read from the app's own string resources rather than fixed literals.
        wallet = new WalletService(backend, app.getString(R.string.secret_key), app.getString(R.string.secret_key_regenerate));
        new PreferenceStore(app).putString("WALLETURL", backend.url());
        TestSupport.prepareDevice();
        backend.fleet.addVendor(3, "Metro Cabs", "EMS");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        // The first case expects a wallet to exist for this number after verification, and that
        // rests on this flag.
        backend.fleet.addDriver("9876543210", "Ravi", "D55").createWallet = true;
    }

    @After
    public void tearDown() {
        // Stopped after every case, so each case gets a new backend from setUp.
        backend.stop();
    }

    @Test
    public void walletLoginCreatesTheWalletAndLogsInWithItsToken() {
        Intent start = new Intent(app, LoginActivity.class).putExtra("mobile", "9876543210");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login.findViewById(R.id.edt_vehicleno)).setText("KA01AB1234");
        login.findViewById(R.id.btn_next).performClick();

        Intent walletScreen = nextStarted(MobikwikLogin.class);
        MobikwikLogin screen = Robolectric.buildActivity(MobikwikLogin.class, walletScreen).setup().get();
        // The OTP is read from what WalletService recorded as sent, so the wait covers the request
        // the screen makes on start.
        waitUntil("wallet OTP sent", () -> wallet.sent.containsKey("9876543210"));
        ((EditText) screen.findViewById(R.id.edttext_otp)).setText(wallet.sent.get("9876543210"));
        screen.findViewById(R.id.rl_verifybutton).performClick();

        nextStarted(HomePage.class);
        assertTrue(wallet.wallets.containsKey("9876543210"));
        // Exactly one token is issued, and the DriverLoginV2 request that carries loginCMD must
        // send that token back.
        String token = wallet.tokens.keySet().iterator().next();
        assertEquals(1, wallet.tokens.size());
        BackendServer.Request walletLogin = backend.received.stream()
                .filter(r -> r.endpoint.equals("DriverLoginV2") && r.body.has("loginCMD")).findFirst().get();
        assertEquals(token, walletLogin.body.get("Token").getAsString());
        PreferenceStore prefs = new PreferenceStore(app);
        assertTrue(prefs.getBoolean("LOGINSTATUS", false));
        // A newly created wallet is expected to leave a stored balance of "0".
        assertEquals("0", prefs.getString("MOBIKWIKBALANCE", ""));
    }

    @Test
    public void aWalletReplyThatIsNotJsonIsShownAsAFailure() {
        // Every querywallet request now gets a body that is not JSON, and the screen must report
        // it as a network failure.
        backend.handle("querywallet", r -> "Service temporarily unavailable");
        TestSupport.loginWith("9876543210", "KA01AB1234");
        Robolectric.buildActivity(MobikwikLogin.class, nextStarted(MobikwikLogin.class)).setup();
        waitUntil("failure shown", () -> "Network Error.Please Try Again...".equals(ShadowToast.getTextOfLatestToast()));
    }
}
