/*
 * Shows one planned trip from the JSON string in the TripDetails extra, closing at once when the
 * extra is missing or null. populateTripDetails shows the planned-trip section when JobType is
 * plannedtrip. That section gets the trip fields, seating capacity and special need, and each
 * EmpDetails record becomes an EmployeeInfo. Any other job type shows the pickup section instead.
 * The close view finishes the activity.
 */
package com.ralvimex.drive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvimex.drive.R;

import app.models.EmployeeInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlannedDriveTripDetails extends AppCompatActivity {
    TextView tripCodeView, shiftTimeView, shiftTypeView, facilityView, pickupTimeView, tripTypeView, startPlaceView;
    TextView endPlaceView, specialNeedView, seatingCapacityView;
    String tripDetailsJson;
    LinearLayout racDetailsLayout, emsDetailsLayout;
    /**
     * Holds the seating capacity and special need of a planned trip.
     */
    EmployeeInfo driverSummary;

    /**
     * Gets one entry per employee record in EmpDetails.
     */
    private List<EmployeeInfo> passengers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_planned_drive_trip_details);

        this.tripCodeView = (TextView) this.findViewById(R.id.txt_tripcode);
        this.shiftTimeView = (TextView) this.findViewById(R.id.txt_shifttime);
        this.shiftTypeView = (TextView) this.findViewById(R.id.txt_shifttype);
        this.facilityView = (TextView) this.findViewById(R.id.txt_facility);

        this.pickupTimeView = (TextView) this.findViewById(R.id.txt_pickuptime);
        this.tripTypeView = (TextView) this.findViewById(R.id.txt_triptype);
        this.startPlaceView = (TextView) this.findViewById(R.id.txt_startplace);
        this.endPlaceView = (TextView) this.findViewById(R.id.txt_endplace);

        this.seatingCapacityView = (TextView) this.findViewById(R.id.Seating_Capacity);
        this.specialNeedView = (TextView) this.findViewById(R.id.special_need);

        this.emsDetailsLayout = (LinearLayout) this.findViewById(R.id.LL_EMSDetails);
        this.racDetailsLayout = (LinearLayout) this.findViewById(R.id.LL_RACDetails);


        // finish only schedules closing, so the close listener below is still set when the extra
        // is missing.
        if (getIntent().hasExtra("TripDetails")) {
            this.tripDetailsJson = getIntent().getStringExtra("TripDetails");
            if (this.tripDetailsJson != null) {
                populateTripDetails(tripDetailsJson);
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }

        this.findViewById(R.id.txt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlannedDriveTripDetails.this.finish();
            }
        });
    }

    private void populateTripDetails(String tripDetailsJson) {
        try {
            JSONObject tripDetails = new JSONObject(tripDetailsJson);
            // Case is ignored, so PlannedTrip also selects the planned-trip section; a missing
            // JobType throws before either section's visibility changes.
            if (tripDetails.getString("JobType").equalsIgnoreCase("plannedtrip")) {
                this.emsDetailsLayout.setVisibility(View.VISIBLE);
                this.racDetailsLayout.setVisibility(View.GONE);
                String empDetails = tripDetails.getString("EmpDetails");

                this.tripCodeView.setText(tripDetails.getString("TripCode"));
                this.shiftTimeView.setText(tripDetails.getString("ShiftTime"));
                this.shiftTypeView.setText(tripDetails.getString("shiftType"));
                this.facilityView.setText(tripDetails.getString("facilityName"));

                // EmpDetails holds records separated by ; with fields separated by ~: name first,
                // id second and gender sixth. split drops trailing empty records, so a trailing ;
                // adds no employee. A record with too few fields throws, and the catch ends the
                // loop with earlier employees kept.
                for (int i = 0; i < empDetails.split("\\;").length; i++) {
                    String empName = empDetails.split("\\;")[i].split("\\~")[0];
                    String empId = empDetails.split("\\;")[i].split("\\~")[1];
                    // The -1 limit keeps trailing empty fields, so A~1~~~~ still has a sixth
                    // field, which is empty.
                    String gender = empDetails.split("\\;")[i].split("\\~", -1)[5];

                    // Only a gender that starts with a capital M after trimming maps to Male;
                    // anything else, an empty value included, maps to Female.
                    EmployeeInfo emp = new EmployeeInfo(empName, empId, gender.trim().startsWith("M") ? "Male" : "Female");
                    this.passengers.add(emp);
                }
                // The trip's seating capacity and special need.
                this.driverSummary = new EmployeeInfo(tripDetails.getString("SeatingCapacity"), tripDetails.getString("SpecialNeed"));
                this.seatingCapacityView.setText(this.driverSummary.getSeatingCapacity());
                this.specialNeedView.setText(this.driverSummary.getSpecialNeed());
            } else {
                // Other job types fill only the pickup fields; the employee list and the seating
                // views are left untouched.
                this.emsDetailsLayout.setVisibility(View.GONE);
                this.racDetailsLayout.setVisibility(View.VISIBLE);

                this.pickupTimeView.setText(tripDetails.getString("PickupTime"));
                this.tripTypeView.setText(tripDetails.getString("TripType"));
                this.startPlaceView.setText(tripDetails.getString("PickupAddress"));
                this.endPlaceView.setText(tripDetails.getString("DropOffAddress"));
            }

        } catch (Exception ex) {
            // Any parse error is only printed; views filled before it keep their text, and the
            // activity stays open.
            ex.printStackTrace();
        }
    }
}
