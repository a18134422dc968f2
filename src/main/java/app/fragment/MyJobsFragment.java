/*
 * Shows the driver's shifts as two swipeable tabs, completed and upcoming. refreshJobs runs on
 * resume and from the refresh menu item and posts MyShifts; populateTabs splits each service
 * group's trips by a status field into two ';'-joined strings, saves them in the static
 * PreferenceStore and rebuilds the pager. Each TripListFragment page reads its string back when
 * its view is made and parses it into TripItem rows. Tapping a row makes sure a location fix
 * exists and posts GetTripDetails, passing the Response text to the host activity's
 * MessageListener. The static prefs and logHelper are shared by the outer fragment and the nested
 * static pages.
 */
package app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TripListAdapter;
import app.drive.core.analytics.tracking.AnalyticsHelper;
import app.aldetec.ServerMessageBuilder;
import app.listeners.MessageListener;
import app.models.LocationHolder;
import app.models.TripItem;

import com.ralvimex.drive.R;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.PagerSlidingTabStrip;
import com.ralvimex.drive.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import core.base.app.network.ResponseCallback;

import org.json.JSONObject;

/**
 * Class: MyJobsFragment
 * Use: Fetches the Current Driver Jobs
 */
public class MyJobsFragment extends BaseFragment {
    ViewPager pager;
    PagerSlidingTabStrip tabStrip;
    /**
     * Static so the nested static page class can read the stored trip strings; both onCreate here
     * and each page's onCreateView reassign it.
     */
    static PreferenceStore prefs;
    /**
     * Static so the nested static page class can build error log messages.
     */
    private static ServerMessageBuilder logHelper;
    ServerMessageBuilder requestHelper;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_refresh) {
            refreshJobs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshJobs();
    }

    /**
     * Builds the shift request and posts it to MyShifts; a success is parsed by populateTabs and a
     * failure is toasted. If building the command throws, the request is still sent without the
     * MyShiftsCMD key.
     */
    public void refreshJobs() {
        JSONObject serverRequest = new JSONObject();

        try {
            serverRequest.put("MyShiftsCMD", requestHelper.buildShiftDetails());
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequester(getActivity(), true, "Please Wait", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                populateTabs(response);
            }

            @Override
            public void onFailure(String error) {
                showToast(error);
            }
        }).postJson("MyShifts", serverRequest);

    }

    /**
     * Each group value has the form header|trips, where trips are separated by ';' and fields by
     * '~'. A trip whose status field contains "2" goes to the completed string, anything else to
     * upcoming. E.g. "h|a~b~c~2;d~e~f~1" puts "a~b~c~2;" in completed and "d~e~f~1;" in upcoming.
     * Any parse error skips storing and rebuilding, so pages keep the strings from the last
     * successful refresh.
     */
    public void populateTabs(JSONObject response) {
        // Remembered so the same tab stays selected after the adapter is replaced below.
        int selectedIndex = pager.getCurrentItem();

        StringBuilder completedTrips = new StringBuilder();
        StringBuilder upcomingTrips = new StringBuilder();

        try {
            // A group whose value contains "Trip unavailable" contributes no trips; otherwise only
            // the text after the first '|' is parsed.
            if (!response.getString("EMS").contains("Trip unavailable")) {
                String tripGroup = response.getString("EMS").split("\\|")[1];
                String[] sourceTrips = tripGroup.split(";");
                for (String trip : sourceTrips) {
                    String[] data = trip.split("~");
                    if (data[3].contains("2")) {
                        completedTrips.append(trip).append(";");
                    } else {
                        upcomingTrips.append(trip).append(";");
                    }
                }
            }
            if (!response.getString("PlannedTrip").contains("Trip unavailable")) {
                String tripGroup = response.getString("PlannedTrip").split("\\|")[1];
                String[] sourceTrips = tripGroup.split(";");
                for (String trip : sourceTrips) {
                    String[] data = trip.split("~");
                    if (data[3].contains("2")) {
                        completedTrips.append(trip).append(";");
                    } else {
                        upcomingTrips.append(trip).append(";");
                    }
                }
            }
            // RAC trips carry their status in field 6 instead of field 3.
            if (!response.getString("RAC").contains("Trip unavailable")) {
                String tripGroup = response.getString("RAC").split("\\|")[1];
                String[] sourceTrips = tripGroup.split(";");
                for (String trip : sourceTrips) {
                    String[] data = trip.split("~");
                    if (data[6].contains("2")) {
                        completedTrips.append(trip).append(";");
                    } else {
                        upcomingTrips.append(trip).append(";");
                    }
                }
            }
            // TAXI trips are not tested for status and always go to the completed string.
            if (!response.getString("TAXI").contains("Trip unavailable")) {
                String tripGroup = response.getString("TAXI").split("\\|")[1];
                String[] sourceTrips = tripGroup.split(";");
                for (String sourceTrip : sourceTrips) {
                    completedTrips.append(sourceTrip).append(";");
                }
            }

            // Every stored trip ends with ';', which the pages rely on when splitting.
            prefs.putString("MYSHIFTCOMPLETED", completedTrips.toString());
            prefs.putString("MYSHIFTSINCOMPLETED", upcomingTrips.toString());
            // A fresh adapter per refresh; together with POSITION_NONE this makes the pager
            // rebuild both pages, and with them their lists from the new strings.
            final JobsPagerAdapter pagerAdapter = new JobsPagerAdapter(getActivity().getSupportFragmentManager(), getActivity());
            pager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(pager);  //  Attach the page strip to the ViewPager
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(selectedIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requestHelper = new ServerMessageBuilder(getActivity());
        logHelper = new ServerMessageBuilder(getActivity());
        prefs = new PreferenceStore(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_job_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myjobs, container, false);
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Two fixed pages; the context argument is accepted but not kept.
     */
    public class JobsPagerAdapter extends FragmentStatePagerAdapter {
        public JobsPagerAdapter(FragmentManager fm, Context applicationContext) {
            super(fm);
        }

        // Returns the title of each swiping tab.
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "COMPLETED";
                case 1:
                    return "UPCOMING";
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            // Pages are numbered from 1: position 0 becomes page 1 (completed) and position 1
            // becomes page 2 (upcoming), the numbers loadTrips switches on.
            return TripListFragment.newInstance(i + 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged recreate the pages instead
            // of reusing stale ones.
            return POSITION_NONE;
        }
    }

    /**
     * One tab page listing either completed or upcoming trips, chosen by the page number passed to
     * newInstance, and sending trip detail requests when a row is tapped.
     */
    public static class TripListFragment extends BaseFragment implements TripListAdapter.OnTripClickListener {
        TripListAdapter upcomingAdapter;
        TripListAdapter completedAdapter;
        RecyclerView recyclerView;
        TextView jobCountView;
        /**
         * The host activity, cast in onAttach; it receives the Response text of a successful trip
         * detail request.
         */
        MessageListener listener;
        List<TripItem> upcomingTrips = new ArrayList<>();
        List<TripItem> completedTrips = new ArrayList<>();
        /**
         * 1 for completed or 2 for upcoming, read from the arguments in onCreate.
         */
        private int pageIndex;
        private Context context;

        /**
         * Reads this page's stored string, sets the trip count and rebinds the list. A trip's type
         * is found by substring, and each type has its own field layout: EMS and PlannedTrip use
         * fields 0 to 2, RAC eight fields from a longer record, and TAXI or METER TARIFF five
         * fields starting at index 8.
         */
        private void loadTrips() {
            // A page's view can be made again; the lists are rebuilt, not added to.
            this.completedTrips.clear();
            this.upcomingTrips.clear();
            switch (this.pageIndex) {
                case 1:
                    String completedTrips = prefs.getString("MYSHIFTCOMPLETED", "");
                    try {
                        // A stored string of five characters or fewer is not split into trips and
                        // no adapter is set.
                        if (completedTrips.length() > 5) {
                            String[] tripItems = completedTrips.split(";");

                            // The count is the number of ';'-separated pieces; split drops the
                            // trailing empty piece, so "a;b;" counts 2.
                            jobCountView.setText("Total Trips : " + String.valueOf(tripItems.length));
                            for (String trip : tripItems) {
                                if (trip.contains("EMS")) {
                                    String[] tripDetails = trip.split("\\~");
                                    this.completedTrips.add(new TripItem("EMS", tripDetails[0], tripDetails[1], tripDetails[2]));
                                }
                                if (trip.contains("PlannedTrip")) {
                                    String[] tripDetails = trip.split("\\~");
                                    this.completedTrips.add(new TripItem("PlannedTrip", tripDetails[0], tripDetails[1], tripDetails[2]));
                                }
                                if (trip.contains("RAC")) {
                                    String[] tripDetails = trip.split("\\~");

                                    this.completedTrips.add(new TripItem("RAC", tripDetails[7], tripDetails[8], tripDetails[11], tripDetails[10], tripDetails[9], tripDetails[2], tripDetails[0],tripDetails[5]));
                                }
                                if (trip.contains("TAXI") || trip.contains("METER TARIFF")) {
                                    String[] tripDetails = trip.split("\\~");

                                    this.completedTrips.add(new TripItem("TAXI", tripDetails[8], tripDetails[9], tripDetails[12], tripDetails[11], tripDetails[10]));
                                }
                            }
                            // The boolean passed to the adapter is true for the completed page and
                            // false for the upcoming one.
                            this.completedAdapter = new TripListAdapter(this.completedTrips, true, this);
                            this.recyclerView.setAdapter(this.completedAdapter);
                        } else {
                            jobCountView.setText("Total Trips : " + String.valueOf(completedTrips.length()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning here keeps the completed case from falling into the upcoming case.
                    return;
                case 2:
                    String upcomingTrips = prefs.getString("MYSHIFTSINCOMPLETED", "");
                    try {
                        if (upcomingTrips.length() > 5) {
                            String[] tripItems = upcomingTrips.split(";");

                            jobCountView.setText("Total Trips : " + String.valueOf(tripItems.length));
                            for (String trip : tripItems) {
                                if (trip.contains("EMS")) {
                                    String[] tripDetails = trip.split("\\~");

                                    this.upcomingTrips.add(new TripItem("EMS", tripDetails[0], tripDetails[1], tripDetails[2]));
                                }
                                if (trip.contains("PlannedTrip")) {
                                    String[] tripDetails = trip.split("\\~");
                                    this.upcomingTrips.add(new TripItem("PlannedTrip", tripDetails[0], tripDetails[1], tripDetails[2]));
                                }
                                if (trip.contains("RAC")) {
                                    String[] tripDetails = trip.split("\\~");

                                    this.upcomingTrips.add(new TripItem("RAC", tripDetails[7], tripDetails[8], tripDetails[11], tripDetails[10], tripDetails[9], tripDetails[2], tripDetails[0],tripDetails[5]));
                                }
                                if (trip.contains("TAXI") || trip.contains("METER TARIFF")) {
                                    String[] tripDetails = trip.split("\\~");

                                    this.upcomingTrips.add(new TripItem("TAXI", tripDetails[8], tripDetails[9], tripDetails[12], tripDetails[11], tripDetails[10]));
                                }
                            }
                            this.upcomingAdapter = new TripListAdapter(this.upcomingTrips, false, this);
                            this.recyclerView.setAdapter(this.upcomingAdapter);
                        } else {
                            // The value shown here is the stored string's length, so an empty
                            // string shows 0.
                            jobCountView.setText("Total Trips : " + String.valueOf(upcomingTrips.length()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                default:
            }

        }

        /**
         * Posts GetTripDetails for one trip. On a true Status it stores RequestNo under
         * MMTREQUESTNO when present and passes the Response text to the listener; on a false
         * Status it toasts Response. Request failures and exceptions are toasted and sent as error
         * logs tagged myjobs0_, myjobs1_ or myjobs2_ through GPRSService.
         */
        private void requestTripDetails(String vehicleType, String Id, String Name, String DateTime) {
            try {
                JSONObject serverRequest = new JSONObject();
                serverRequest.put("TripDetailsCMD", new ServerMessageBuilder(getActivity()).buildTripDetails(DateTime, Id, Name, vehicleType));
                Log.e("GetTripDetailsParam", "myjobfragment--->" + serverRequest);
                new ApiRequester(getActivity(), true, "Please Wait..", new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if (response.getBoolean("Status")) {
                                if (response.has("RequestNo")) {
                                    prefs.putString("MMTREQUESTNO", response.getString("RequestNo"));
                                }
                                listener.onMessage(response.getString("Response"));
                            } else {
                                showToast(response.getString("Response"));
                            }
                        } catch (Exception e) {
                            // Exceptions without a message are printed only, neither toasted nor
                            // logged to the server.
                            if (e.getMessage() != null) {
                                showToast(e.getMessage());
                                new GPRSService().sendToServer(logHelper.buildErrorLogs("myjobs0_" + e.getMessage()));
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        showToast(error);
                        new GPRSService().sendToServer(logHelper.buildErrorLogs("myjobs1_" + error));
                    }
                }).postJson("GetTripDetails", serverRequest);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    showToast(e.getMessage());
                    new GPRSService().sendToServer(logHelper.buildErrorLogs("myjobs2_" + e.getMessage()));
                }
                e.printStackTrace();
            }
        }

        /**
         * The page number goes into the arguments so the page can read it back in onCreate after
         * being recreated.
         */
        public static TripListFragment newInstance(int page) {
            Bundle args = new Bundle();
            args.putInt("ARG_PAGE", page);
            TripListFragment fragment = new TripListFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * A latitude of exactly 0 is treated as no location fix, and no request is sent.
         */
        private void fetchTripDetailsIfGpsReady(String type, String id, String name, String date) {
            if (LocationHolder.latitude != 0) {
                requestTripDetails(type, id, name, date);
            } else {
                showToast("Mobile app gps has not been fixed..");
            }
        }

        @Override
        public void onTripClick(View view, TripItem item) {
            // With no fix yet, the last known location fills in the shared holder before the check
            // below.
            if (LocationHolder.latitude == 0) {
                Location location = LocationHelper.getLastLocation(getActivity());
                if (location != null) {
                    LocationHolder.latitude = location.getLatitude();
                    LocationHolder.longitude = location.getLongitude();
                } else {
                    showToast("Unable to fetch Location. Try Again.");
                }
            }
            if (LocationHolder.latitude != 0) {
                // EMS and PlannedTrip rows send the part of the trip id after the first '/', e.g.
                // "A/123" gives "123", with the reference and detail; other types send id,
                // location and date.
                if (item.getType().contains("EMS")) {
                    fetchTripDetailsIfGpsReady(item.getType(), item.getTripId().split("\\/")[1], item.getReference(), item.getDetail());
                } else {
                    if (item.getType().contains("PlannedTrip")) {
                        fetchTripDetailsIfGpsReady(item.getType(), item.getTripId().split("\\/")[1], item.getReference(), item.getDetail());
                    } else {
                        fetchTripDetailsIfGpsReady(item.getType(), item.getId(), item.getLocation(), item.getDate());
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Unable to fetch Location. Try Again.", Toast.LENGTH_LONG).show();
            }

            // The row's location text is tracked whether or not a request was sent.
            if (getContext() != null && item.getLocation() != null && !item.getLocation().isEmpty()) {
                AnalyticsHelper.getInstance().trackEvent(getContext(), item.getLocation());
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context != null)
                this.context = context;
            try {
                // The host must implement MessageListener; any other host fails attachment with a
                // ClassCastException.
                listener = (MessageListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Assumes the page was made through newInstance, which supplies the arguments.
            pageIndex = getArguments().getInt("ARG_PAGE");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_trip_list, container, false);
            // Reassigns the shared static store from this page's context before loadTrips reads
            // from it.
            prefs = new PreferenceStore(this.context);
            recyclerView = view.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            jobCountView = view.findViewById(R.id.txt_jobCount);
            // Runs after recyclerView and jobCountView are bound, since loadTrips writes to both.
            loadTrips();
            String label;
            // Tags the view with its page label; a page number other than 1 or 2 returns the view
            // untagged.
            switch (pageIndex) {
                case 1:
                    label = "COMPLETED";
                    break;
                case 2:
                    label = "UPCOMING";
                    break;
                default:
                    return view;
            }
            view.setTag(label);

            return view;
        }
    }
}
