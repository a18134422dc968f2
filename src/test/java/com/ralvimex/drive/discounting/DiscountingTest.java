/*
 * Drives the discounting screens end to end under Robolectric against a local backend and a
 * DiscountService holding invoices, offers and the OTPs it sends. Each test starts from a driver
 * already logged in on a registered vehicle, so the discount screens begin from the state the
 * login stored. A screen asks for an OTP first. enterOtp reads the code the service recorded for
 * the mobile and types it into the dialog, and only then do the invoices, history or ledger load.
 * Further tests check applying invoices and accepting the offer, date validation in the ledger, a
 * salt that no longer matches, and expired access tokens.
 */
package com.ralvimex.drive.discounting;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.activity.LoginActivity;
import com.ralvimex.drive.discounting.ClearForDiscount.ClearedForDiscountActivity;
import com.ralvimex.drive.discounting.ClearForDiscount.DriverConfirmActivity;
import com.ralvimex.drive.discounting.DiscountingHistory.DiscountHistoryActvity;
import com.ralvimex.drive.discounting.Ledger.LedgerActivity;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

import standin.BackendServer;
import standin.DiscountService;

@RunWith(RobolectricTestRunner.class)
public class DiscountingTest {

    /**
     * Mobile number the driver is registered under and the key for OTPs in discount.sent.
     */
    private static final String MOBILE = "9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private DiscountService discount;

    @Before
    public void setUp() throws Exception {
        // The backend comes first because the DiscountService is built on top of it and records
        // invoices and offers there.
        backend = TestSupport.backend(app);
        discount = new DiscountService(backend);
        TestSupport.prepareDevice();
        // The vehicle and both invoices reuse vendor id 3, which ties them to the same vendor.
        backend.fleet.addVendor(3, "Metro Cabs", "EMS");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        backend.fleet.addDriver(MOBILE, "Ravi", "D55");
        // The two invoices total 1000 + 500 = 1500, the same total the history test gives its
        // offer covering both.
        discount.addInvoice(MOBILE, "INV-1", "Acme", "C1", "3", "2026-11-02T10:00:00", 1000);
        discount.addInvoice(MOBILE, "INV-2", "Acme", "C1", "3", "2026-11-05T10:00:00", 500);
        // The login hands out the discount API's address, client token and salt.
        Intent start = new Intent(app, LoginActivity.class).putExtra("mobile", MOBILE);
        // setUp only returns after nextStarted(HomePage.class), so every test begins with the
        // login completed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login.findViewById(R.id.edt_vehicleno)).setText("KA01AB1234");
        login.findViewById(R.id.btn_next).performClick();
        nextStarted(HomePage.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns the latest dialog only when it is showing and has the OTP field, so an open alert or
     * date picker is never taken for the OTP prompt; otherwise returns null.
     */
    private static Dialog otpDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txt_crnvalue) != null ? dialog : null;
    }

    private void enterOtp() {
        // Waits for both conditions, because the code is read from discount.sent and typed into
        // the dialog's field before OK is pressed.
        waitUntil("OTP asked", () -> discount.sent.containsKey(MOBILE) && otpDialog() != null);
        Dialog dialog = otpDialog();
        ((EditText) dialog.findViewById(R.id.txt_crnvalue)).setText(discount.sent.get(MOBILE));
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void otpInvoicesApplyAndConfirm() {
        ActivityController<ClearedForDiscountActivity> controller = Robolectric.buildActivity(ClearedForDiscountActivity.class).setup();
        ClearedForDiscountActivity screen = controller.get();
        // The driver reads the SMS in another app and comes back to the OTP already sent.
        waitUntil("OTP asked", () -> discount.sent.containsKey(MOBILE) && otpDialog() != null);
        // A full stop and restart of the screen must reuse the OTP already sent; the later count
        // of exactly one otp/send request proves no second OTP went out.
        controller.pause().stop().restart().resume();
        enterOtp();
        RecyclerView list = screen.findViewById(R.id.recycler_view_request);
        // Two rows, one for each invoice added in setUp.
        waitUntil("invoices listed", () -> list.getChildCount() == 2);
        assertEquals(1, backend.received.stream().filter(r -> r.endpoint.endsWith("otp/send")).count());

        screen.findViewById(R.id.btn_apply).performClick();
        // Apply with no row checked is refused with a toast and opens nothing.
        assertEquals("please select the trips", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        // Only the first row is checked, then the confirmation alert's positive button is pressed,
        // so the offer must carry INV-1 alone.
        screen.findViewById(R.id.btn_apply).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent offer = nextStarted(DriverConfirmActivity.class);
        assertEquals(List.of("INV-1"), discount.offers.get(0).invoices);

        DriverConfirmActivity confirm = Robolectric.buildActivity(DriverConfirmActivity.class, offer).setup().get();
        assertEquals("1", ((TextView) confirm.findViewById(R.id.txt_no_of_tripsselected)).getText().toString());
        // The count and total reflect only INV-1's 1000; the offer then works out to 1000 − 20 −
        // 3.6 − 50 = 926.4, displayed as 926.
        assertEquals("1000", ((TextView) confirm.findViewById(R.id.txt_tot_amt_disbursed)).getText().toString());
        // 1000 less the 2 % charge, 18 % tax on it and the fee of 50
        assertEquals("926", ((TextView) confirm.findViewById(R.id.txt_offer_amount)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        // The screen finishing is the sign that the accept call came back.
        waitUntil("offer accepted", confirm::isFinishing);
        assertEquals("Accepted", discount.offers.get(0).status);
    }

    @Test
    public void historyAndLedgerLoadAfterOtp() {
        String today = LocalDate.now().toString();
        // An accepted offer dated today covering both invoices; 30 is 2 % of 1500 and 5.4 is 18 %
        // of 30.
        DiscountService.Offer offer = new DiscountService.Offer("OF-1", MOBILE, "C1", "3", today + "T09:00:00.000+0000",
                today + "T00:00:00", List.of("INV-1", "INV-2"), 1500, 30, 5.4, 50);
        offer.status = "Accepted";
        discount.offers.add(offer);

        DiscountHistoryActvity history = Robolectric.buildActivity(DiscountHistoryActvity.class).setup().get();
        enterOtp();
        RecyclerView list = history.findViewById(R.id.recycler_view_discounting);
        waitUntil("history listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // Resets the stored access_request value before the ledger opens; the ledger is then
        // expected to ask for its own OTP.
        new PreferenceStore(app).putString("access_request", "");
        LedgerActivity ledger = Robolectric.buildActivity(LedgerActivity.class).setup().get();
        enterOtp();
        TextView credited = ledger.findViewById(R.id.amount_credited);
        // 1414.60 equals 1500 − 30 − 5.4 − 50, taken from the offer above.
        waitUntil("ledger loaded", () -> "1414.60".contentEquals(credited.getText()));
        assertEquals("1500.00", ((TextView) ledger.findViewById(R.id.amount_discounted)).getText().toString());

        // A to-date before the from-date is refused, and the range shown can still be submitted.
        ledger.findViewById(R.id.txt_todate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate early = LocalDate.now().minusDays(40);
        // A to-date 40 days ago falls before the from-date the ledger starts with; the month is
        // given zero-based, as DatePickerDialog expects.
        picker.updateDate(early.getYear(), early.getMonthValue() - 1, early.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the date callback so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Invalid from date and to date", ShadowToast.getTextOfLatestToast());
        // Ledger requests seen so far; submitting must raise this count even after the invalid
        // pick.
        long asked = backend.received.stream().filter(r -> r.endpoint.contains("ledger/")).count();
        ledger.findViewById(R.id.btn_submit).performClick();
        waitUntil("ledger asked again", () -> backend.received.stream().filter(r -> r.endpoint.contains("ledger/")).count() > asked);
    }

    @Test
    public void wrongSignatureIsRefused() {
        // Replaces the salt the login stored, so the discount API's reply no longer matches its
        // signature.
        new PreferenceStore(app).putStartupString("SaltKey", "salt-0");
        Robolectric.buildActivity(LedgerActivity.class).setup();
        waitUntil("refusal shown", () -> "Signature mismatch".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal comes before any OTP is requested.
        assertTrue(discount.sent.isEmpty());
    }

    @Test
    public void expiredTokenAsksForANewOtp() {
        // A negative lifetime makes every token the service issues already expired.
        discount.tokenLifetime = -60;
        ActivityController<ClearedForDiscountActivity> screen = Robolectric.buildActivity(ClearedForDiscountActivity.class).setup();
        enterOtp();
        waitUntil("expired token refused", () -> "Access token expired".equals(ShadowToast.getTextOfLatestToast()));

        // Remembering the toast count means the next wait can only pass on a new toast, not on the
        // earlier one with the same text.
        int shown = ShadowToast.shownToastCount();
        // Resuming the screen makes it ask for an OTP again, which enterOtp answers.
        screen.pause().resume();
        enterOtp();
        waitUntil("the new token refused again", () -> ShadowToast.shownToastCount() > shown
                && "Access token expired".equals(ShadowToast.getTextOfLatestToast()));
    }
}
