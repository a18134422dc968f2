/*
 * Shows the driver's monthly earnings as a list filtered by service type. onViewCreated binds the
 * views and calls fetchEarnings, whose DriverEarningsList response goes to loadEarnings; that
 * parses every record into earnings, gathers the distinct service types into jobTypes, selects the
 * first record's type and hands it to filterEarnings, which rebinds the list to the matching
 * copies. The filter dialog offers jobTypes as radio buttons and re-filters on a pick. Tapping a
 * row's details posts DriverMonthWiseEarnings, stores the result in the "Earnings" shared
 * preferences and opens DriveMonthlyEarnings. filteredEarnings must be created in onViewCreated
 * before any response arrives.
 */
package app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MyEarningsAdapter;
import app.aldetec.ServerMessageBuilder;
import core.base.app.network.ResponseCallback;
import app.models.BookingInfo;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.earnings.DriveMonthlyEarnings;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyEarningsFragment extends Fragment implements MyEarningsAdapter.OnViewDetailsListener {

    /**
     * Replaced with a new instance whenever filterEarnings finds at least one match.
     */
    private MyEarningsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView noRequestView;
    /**
     * Every record from the last parsed response, rebuilt from scratch on each load.
     */
    private ArrayList<BookingInfo> earnings;
    /**
     * Created in onViewCreated; filterEarnings clears and refills it, so it is never null by the
     * time a response is parsed.
     */
    private ArrayList<BookingInfo> filteredEarnings;
    /**
     * Assigned only when a radio button is picked in the filter dialog.
     */
    private String selectedFilter;
    private ServerMessageBuilder requestBuilder;
    private PreferenceStore prefs;
    /**
     * Distinct service types in first-seen order; while it is empty, showFilterDialog returns
     * without showing anything.
     */
    private List<String> jobTypes = new ArrayList<>();
    /**
     * Empty until a load succeeds; it is also the service type sent with the month-wise request,
     * so it must match what the list shows.
     */
    private String selectedJobType = "";

    /**
     * Parses the earnList array of a DriverEarningsList response, shows the list or the empty
     * message, and narrows the list to the first record's service type. Any JSON error, including
     * an empty array at index 0, is caught and only printed, leaving the previous screen state as
     * it was.
     */
    private void loadEarnings(String response) {
        try {
            earnings = new ArrayList<>();
            JSONArray jArray = new JSONObject(response).getJSONArray("earnList");
            jobTypes.clear();
            JSONObject item;
            // Only the first element's Status decides whether the whole array is treated as data
            // or as the empty result.
            if (jArray.getJSONObject(0).getBoolean("Status")) {
                recyclerView.setVisibility(View.VISIBLE);
                noRequestView.setVisibility(View.GONE);
                getActivity().findViewById(R.id.txt_retry).setVisibility(View.GONE);
                for (int i = 0; i < jArray.length(); ++i) {
                    item = jArray.getJSONObject(i);
                    // Keeps jobTypes unique, e.g. records of types A, B, A give jobTypes [A, B].
                    if (jobTypes.indexOf(item.getString("ServiceType")) < 0)
                        jobTypes.add(item.getString("ServiceType"));
                    // The first record's type becomes the initial selection, so the first view
                    // shows only that type's rows rather than all records.
                    if (i == 0)
                        selectedJobType = item.getString("ServiceType");

                    BookingInfo bookingInfo = new BookingInfo();
                    bookingInfo.setMonthName(item.getString("MonthName"));
                    bookingInfo.setTotalAmount(item.getString("TotalAmount"));
                    bookingInfo.setNoOfTrips(item.getString("NoofTrips"));
                    bookingInfo.setMonth(item.getInt("Month"));
                    bookingInfo.setYear(item.getInt("Year"));
                    bookingInfo.setServiceType(item.getString("ServiceType"));
                    earnings.add(bookingInfo);
                }

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                this.recyclerView.setLayoutManager(layoutManager);
                this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
                this.recyclerView.setItemAnimator(new DefaultItemAnimator());
                // This adapter over all records is immediately replaced by the filtered one when
                // the filter matches anything.
                this.adapter = new MyEarningsAdapter(getActivity(), earnings, this);
                this.recyclerView.setAdapter(adapter);
                this.filterEarnings(selectedJobType);

            } else {
                recyclerView.setVisibility(View.GONE);
                noRequestView.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.txt_retry).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every record whose service type is the filter into filteredEarnings. Copies do not
     * carry the service type.
     */
    private void filterEarnings(String selectedFilter) {
        try {
            // Cleared first so that repeated filtering does not pile up rows from earlier
            // selections.
            filteredEarnings.clear();
            for (int i = 0; i < earnings.size(); i++) {
                if (selectedFilter.equals(earnings.get(i).getServiceType())) {
                    BookingInfo bookingInfo = new BookingInfo();
                    bookingInfo.setMonthName(earnings.get(i).getMonthName());
                    bookingInfo.setTotalAmount(earnings.get(i).getTotalAmount());
                    bookingInfo.setNoOfTrips(earnings.get(i).getNoOfTrips());
                    bookingInfo.setMonth(earnings.get(i).getMonth());
                    bookingInfo.setYear(earnings.get(i).getYear());

                    filteredEarnings.add(bookingInfo);
                }
            }
            // When nothing matches, the previous adapter is left in place but hidden behind the
            // empty message.
            if (filteredEarnings.size() > 0) {
                this.adapter = new MyEarningsAdapter(getActivity(), filteredEarnings, this);
                this.recyclerView.setAdapter(adapter);
                this.recyclerView.setVisibility(View.VISIBLE);
                this.noRequestView.setVisibility(View.GONE);
            } else {
                this.recyclerView.setVisibility(View.GONE);
                this.noRequestView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the earnings message under "cmd" and posts it to DriverEarningsList; a successful
     * non-null response is parsed by loadEarnings, and a failure reveals the retry view.
     */
    private void fetchEarnings() {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("cmd", this.requestBuilder.buildEarningsMessage());
            new ApiRequester(getActivity(), true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject objectSuccess) {
                    // A null success body is ignored, so the screen keeps whatever it showed
                    // before.
                    if (objectSuccess != null) {
                        try {
                            loadEarnings(objectSuccess.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String error) {
                    // The retry view's click handler, set in onViewCreated, calls fetchEarnings
                    // again.
                    getActivity().findViewById(R.id.txt_retry).setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }).postJson("DriverEarningsList", cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a small undimmed dialog at the top right with one radio button per service type;
     * choosing one updates the selection, re-filters the list and closes the dialog.
     */
    private void showFilterDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.radiobutton_dialog);


        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window != null ? window.getAttributes() : null;

        if (wlp != null) {
            // Anchors the dialog to the top end corner, offset 10 pixels down, instead of the
            // default centre.
            wlp.gravity = Gravity.END | Gravity.TOP;
            wlp.y = 10;
            // Clearing the dim flag keeps the list behind the dialog fully visible.
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
        }

        RadioGroup group = dialog.findViewById(R.id.radio_group);

        RadioButton btnRadiobutton;
        // Without loaded types there is nothing to choose, and the dialog is never shown.
        if (this.jobTypes.size() == 0)
            return;
        for (int i = 0; i < this.jobTypes.size(); i++) {
            // The buttons get no explicit id; the listener below matches them by the id the group
            // reports for the checked child.
            btnRadiobutton = new RadioButton(getActivity());
            btnRadiobutton.setPadding(15, 15, 15, 15);
            if (this.selectedJobType.length() > 0) {
                // Pre-checks the button of the current selection.
                if (this.selectedJobType.equals(this.jobTypes.get(i)))
                    btnRadiobutton.setChecked(true);
            }
            btnRadiobutton.setText(this.jobTypes.get(i));
            btnRadiobutton.setTextSize(16.0f);
            group.addView(btnRadiobutton);
        }

        // Attached only after the buttons are added, so pre-checking the current selection does
        // not fire a filter or close the dialog.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Finds the checked child by id and uses its text as both the selection and the
                // filter.
                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    final RadioButton btn = (RadioButton) radioGroup.getChildAt(j);
                    if (btn.getId() == i) {
                        selectedJobType = btn.getText().toString();
                        selectedFilter = btn.getText().toString();
                        filterEarnings(selectedFilter);
                        dialog.dismiss();
                        return;
                    }

                }
            }
        });
        dialog.show();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before fetchEarnings is called below, because filterEarnings clears this
        // list.
        this.filteredEarnings = new ArrayList<>();
        this.recyclerView = view.findViewById(R.id.list_myEarnings);
        this.noRequestView = view.findViewById(R.id.txt_noRequest);

        this.requestBuilder = new ServerMessageBuilder(getActivity());

        this.prefs = new PreferenceStore(getActivity());

        // When the stored flag is set, the amount header is hidden.
        if (this.prefs.getBoolean("AMOUNTHIDESTATUS", false)) {
            view.findViewById(R.id.txt_Amount).setVisibility(View.GONE);
        }

        view.findViewById(R.id.lay_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        view.findViewById(R.id.txt_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchEarnings();
            }
        });

        // Initial load; later loads come only from the retry view.
        this.fetchEarnings();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_earnings, container, false);
    }

    /**
     * Requests the chosen month's detail for the current selectedJobType and, when the first
     * Monthlyearns entry reports success, stores the response, month name, month, year and type in
     * the "Earnings" preferences before opening DriveMonthlyEarnings; otherwise the server's
     * Response text is toasted.
     */
    @Override
    public void onViewDetails(String earningStr, String serviceType, int month, int year, String monthName) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("cmd", this.requestBuilder.buildMonthlyEarningMessage(month, year, this.selectedJobType));
            new ApiRequester(getActivity(), true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject objectSuccess) {
                    if (objectSuccess != null) {
                        try {
                            if (objectSuccess.getJSONArray("Monthlyearns").getJSONObject(0).getBoolean("Status")) {
                                // The values are written before the activity is started, so they
                                // are in place when it opens.
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("Earnings", Context.MODE_PRIVATE).edit();
                                editor.putString("MonthlyEarnings", objectSuccess.toString()).apply();
                                editor.putString("MonthName", monthName).apply();
                                editor.putInt("Month", month).apply();
                                editor.putInt("Year", year).apply();
                                editor.putString("SELECTEDJOBTYPE", selectedJobType).apply();
                                Intent intent = new Intent(getActivity(), DriveMonthlyEarnings.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(), objectSuccess.getString("Response"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String error) {
                    // The failure text from the request is not shown; a fixed message is toasted
                    // instead.
                    Toast.makeText(getActivity(), "Try Again Later", Toast.LENGTH_LONG).show();
                }
            }).postJson("DriverMonthWiseEarnings", cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
