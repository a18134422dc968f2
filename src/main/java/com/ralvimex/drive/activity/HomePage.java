package com.ralvimex.drive.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.earnings2.EarningsPresenter;
import com.ralvimex.drive.activity.earnings2.EarningsView;
import com.ralvimex.drive.activity.earningsscreen.Earnings;
import com.ralvimex.drive.activity.fuelearnings.DriveFuelRequest;
import com.ralvimex.drive.activity.fuelearnings.DriverFuelMyEarnings;
import com.ralvimex.drive.activity.fuelearnings.DriverFuelNewRequest;
import com.ralvimex.drive.discounting.ClearForDiscount.ClearedForDiscountActivity;
import com.ralvimex.drive.discounting.DiscountingHistory.DiscountHistoryActvity;
import com.ralvimex.drive.discounting.Ledger.LedgerActivity;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.aldetec.DriveDatabase;
import app.fragment.MyJobsFragment;
import app.models.LocationHolder;
import app.models.OrderRecord;
import app.models.TripRecord;
import app.listeners.MessageListener;
import app.models.PaymentRequest;
import core.base.app.network.ResponseCallback;

/**
 * The driver's home: the shifts list (MyJobsFragment), the screen the app opens on after login and
 * returns to after each job, and the place where the server's job commands arrive.
 */
public class HomePage extends BaseActivity implements MessageListener, EarningsView {

    DriveDatabase tripService;
    /** The street job's tariff as the driver picked it: category, trip type and package. */
    String selectedCategory = "", selectedTripType = "", selectedPackage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        tripService = new DriveDatabase(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.homepage, new MyJobsFragment()).commit();
        }
    }

    /** A command the shifts list received for the host (GetTripDetails' Response). */
    @Override
    public void onMessage(String message) {
        onServerMessage(message);
    }

    /** A trip's details (JSON) open in its viewer. */
    @Override
    protected void onServerMessage(String message) {
        if (message.startsWith("$SUNRACTRIP")) openRacJob(message);
        if (message.trim().startsWith("{")) {
            Class<?> viewer = message.contains("\"plannedtrip\"") || message.contains("\"PlannedTrip\"")
                    ? PlannedDriveTripDetails.class : DriveTripDetails.class;
            startActivity(new Intent(this, viewer).putExtra("TripDetails", message));
        }
        if (message.contains("$SUNEMSJOB")) startEmsJob(message);
        if (message.startsWith("$SUNPLANNEDTRIP")) openPlannedTrip(message);
    }

    /** "$SUNEMSJOB|uid|tripCode|shiftType/facility|shiftTime/...|employees|$": the EMS trip and its employees are saved and started. */
    private void startEmsJob(String message) {
        String[] fields = message.split("\\|");
        saveEmployees(fields[2], fields[5], new TripStartTask(this, new PaymentRequest(fields[2],
                fields[4].split("/")[0], fields[3].split("/")[0], settingsStore.getCurrentDateTime(),
                settingsStore.getGpsOdometer(), LocationHolder.latitude, LocationHolder.longitude)));
    }

    /**
     * A planned EMS trip ("$SUNPLANNEDTRIP|uid|tripCode|shiftType/facility|shiftTime/date|employees|0|0|
     * seating capacity|special need|$", the layout PlannedEmsDriveTripStart reads): kept as the
     * trip packet of job type 7, its employees saved, then the trip's start screen.
     */
    private void openPlannedTrip(String message) {
        String[] fields = message.split("\\|");
        session.putString("TRIPPACKET", message);
        session.putInt("JOBTYPEVAL", 7);
        saveEmployees(fields[2], fields[5], () -> startActivity(new Intent(this, PlannedEmsDriveTripStart.class)));
    }

    /**
     * A trip command's employees: ';' between them, each the emstripdetails columns in OrderRecord's
     * order joined by '~'. The database's tasks run one after another, so then runs after the last.
     */
    private void saveEmployees(String tripCode, String employees, Runnable then) {
        String[] list = employees.split(";");
        for (int i = 0; i < list.length; i++) {
            boolean last = i == list.length - 1;
            tripService.insertEmsTripDetailAsync(new OrderRecord(list[i].split("~"), tripCode), (saved, none) -> {
                if (last) then.run();
            });
        }
    }

    /** The street job's customer OTP: the job starts once the driver types the code sent to mobileNo. */
    void showCustomerOtpDialog(String mobileNo, String otp) {
        EditText otpField = new EditText(this);
        otpField.setId(R.id.edt_otp);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(mobileNo).setView(otpField)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OtpConfirmListener(this, otpField, otp, dialog, mobileNo));
    }

    /**
     * The street job's tariff, chosen from the login's categories (RACSTREETTRIPPARAMS, read plainly
     * as [{"Category", "TripTypes": [...], "Packages": [...]}], a row hidden when it has none), and
     * the customer's mobile number. The backend sends the customer an OTP (StreetJobCustomerOtp),
     * and its reply carries the code for the OTP dialog.
     */
    private void chooseStreetJob() throws JSONException {
        JSONArray categories = new JSONArray(session.getValue("RACSTREETTRIPPARAMS", "[]"));
        View form = getLayoutInflater().inflate(R.layout.dialog_street_job, null);
        Spinner category = form.findViewById(R.id.spinner_Category);
        Spinner tripType = form.findViewById(R.id.spinner_TripType);
        Spinner tariff = form.findViewById(R.id.spinner_Package);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            names.add(categories.getJSONObject(i).getString("Category"));
        }
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject chosen = categories.optJSONObject(position);
                fillChoices(form.findViewById(R.id.LL_tripTypeLayout), tripType, chosen.optJSONArray("TripTypes"));
                fillChoices(form.findViewById(R.id.LL_packageTypeLayout), tariff, chosen.optJSONArray("Packages"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_streetjob).setView(form)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String mobileNo = ((EditText) form.findViewById(R.id.edt_mobileno)).getText().toString().trim();
            if (category.getSelectedItem() == null || !Patterns.PHONE.matcher(mobileNo).matches()) {
                showToast(getString(R.string.hint_customer_mobile));
                return;
            }
            selectedCategory = category.getSelectedItem().toString();
            selectedTripType = Objects.toString(tripType.getSelectedItem(), "");
            selectedPackage = Objects.toString(tariff.getSelectedItem(), "");
            dialog.dismiss();
            try {
                JSONObject request = new JSONObject().put("Customerno", mobileNo)
                        .put("Unitno", settingsStore.getDeviceId()).put("ShiftId", settingsStore.getShiftId());
                new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("Status")) {
                            showCustomerOtpDialog(mobileNo, response.optString("Otp"));
                        } else {
                            showToast(response.optString("Response"));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        showToast(message);
                    }
                }).postJson("StreetJobCustomerOtp", request);
            } catch (JSONException e) {
                showToast(e.getMessage());
            }
        });
    }

    /** A choice row of the street-job form: its spinner holds the options, the row is hidden without any. */
    private void fillChoices(View row, Spinner spinner, JSONArray options) {
        List<String> items = new ArrayList<>();
        for (int i = 0; options != null && i < options.length(); i++) {
            items.add(options.optString(i));
        }
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        row.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A street job picked up here: a new job number, the pickup address, then the job screen. */
    void startStreetJob(String params, String address) {
        session.saveTripJobNumber();
        session.putTaxiString("TAXIPICKUPLOCATION", address);
        session.putInt("JOBTYPEVAL", 4);
        session.putBoolean("TRIPAVAILABLE", true);
        new GPRSService().sendToServer(settingsStore.buildCustomMessage(session.getTaxiString("TAXIJOBNO", "N/A"), "SUNSTTRIPSTART",
                LocationHolder.latitude + "," + LocationHolder.longitude, "0", settingsStore.getGpsOdometer(), address, params));
        startActivity(new Intent(this, StreetJob.class));
        finish();
    }

    /** One entry for each screen nothing else opens; the discount ones only for drivers it is on for. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        boolean discounting = "1".equals(session.getStoredString("DiscVisibleStatus", "0"));
        menu.setGroupVisible(R.id.action_discounting, discounting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        try {
            if (id == R.id.action_streetjob) {
                chooseStreetJob();
            } else if (id == R.id.action_earnings || id == R.id.action_dues) {
                new EarningsPresenter(this).fetchEarnings(new JSONObject().put("cmd", settingsStore.buildEarningsMessage()),
                        id == R.id.action_earnings ? 1 : 0);
            } else if (id == R.id.action_fuel) {
                openFuel("GetFuelRequests", DriveFuelRequest.class, "Fueldetails");
            } else if (id == R.id.action_fuel_new) {
                openFuel("GetNewFuelRequests", DriverFuelNewRequest.class, "NewRequest");
            } else if (id == R.id.action_fuel_earnings) {
                startActivity(new Intent(this, DriverFuelMyEarnings.class));
            } else if (id == R.id.cleared_for_discounting) {
                startActivity(new Intent(this, ClearedForDiscountActivity.class));
            } else if (id == R.id.discounting_requests) {
                startActivity(new Intent(this, DiscountHistoryActvity.class));
            } else if (id == R.id.ledger) {
                startActivity(new Intent(this, LedgerActivity.class));
            } else if (id == R.id.txt_driverprofile) {
                // The profile's back opens a new home page.
                startActivity(new Intent(this, DriverProfile.class));
                finish();
            } else if (id == R.id.action_settings) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (id == R.id.btn_safetyvideo) {
                startActivityForResult(new Intent(this, Safety_VideoActivity.class), 104);
            } else if (id == R.id.action_trip_history) {
                startActivity(new Intent(this, TripHistory.class));
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (JSONException e) {
            showToast(e.getMessage());
        }
        return true;
    }

    /** Asks the server for the driver's fuel requests and opens the screen on its reply. */
    private void openFuel(String endpoint, final Class<?> screen, final String extra) throws JSONException {
        JSONObject request = new JSONObject()
                .put("Unitno", session.getValue("VEHICLENO"))
                .put("DriverId", session.getValue("DRIVERMOBILE"))
                .put("ShiftID", session.getString("SHIFTID", "0"));
        new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The fuel request screens need at least one request to show.
                if (response.optJSONArray("LstGetFuelResponse") != null && response.optJSONArray("LstGetFuelResponse").length() == 0) {
                    showToast(getString(R.string.no_fuel_requests));
                } else {
                    startActivity(new Intent(HomePage.this, screen).putExtra(extra, response.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                showToast(message);
            }
        }).postJson(endpoint, request);
    }

    @Override
    public void showLoading() {
        showPleaseWait();
    }

    @Override
    public void hideLoading() {
        dismissProgress();
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }

    /** The earnings list takes the place of the shifts list; back returns to it. */
    @Override
    public void showFragment(Fragment frag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.homepage, frag).addToBackStack(null).commit();
    }

    @Override
    public void showEarnings(String json) {
        startActivity(new Intent(this, Earnings.class).putExtra("EarningsData", json));
    }

    /**
     * A RAC job command ("$SUNRACTRIP|" the ractripdetails columns 1-19 "|" job type "|" customer
     * OTP "|" cancel allowed "|" rating asked "|" driver confirms payment "|$"): keeps the packet,
     * the trip row with where and when the job reached the driver (the garage-out A values) and the
     * RAC settings, then opens the pickup screen, which a restart reopens while TRIPAVAILABLE holds.
     */
    private void openRacJob(String message) {
        String[] packet = message.split("\\|");
        session.putString("TRIPPACKET", message);
        session.putString("TRIPID", packet[1]);
        session.putInt("JOBTYPEVAL", Integer.parseInt(packet[20]));
        session.putString("RACCRNVAL", packet[21]);
        session.putBoolean("RACJOBCANCELSTATUS", Boolean.parseBoolean(packet[22]));
        session.putBoolean("RACRATINGSTATUS", Boolean.parseBoolean(packet[23]));
        session.putBoolean("RACDRIVERPAYMENTCONFIRMATION", Boolean.parseBoolean(packet[24]));
        session.putBoolean("OtpVerification", Boolean.parseBoolean(session.getValue("OtpVerification", "false")));
        session.putString("RACAVALUE", settingsStore.getGpsOdometer());
        session.putString("RACADURATION", settingsStore.getCurrentDateTime());
        session.putString("RACALATLON", LocationHolder.latitude + "," + LocationHolder.longitude);
        TripRecord trip = new TripRecord(packet);
        trip.setRacAValue(session.getString("RACAVALUE", "0"));
        trip.setRacADuration(session.getString("RACADURATION", ""));
        trip.setRacALatLon(session.getString("RACALATLON", ""));
        tripService.saveRacTripDetailsAsync(trip, (saved, none) -> {
            session.putBoolean("TRIPAVAILABLE", true);
            startActivity(new Intent(this, ReachedPickup.class));
        });
    }

    @Override
    protected void initSession(PreferenceStore session) {
        session.putString("LASTACTIVITY", HomePage.class.getName());
    }
}
