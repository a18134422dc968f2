/*
 * Lists the fuel requests in DriveFuelRequest.rejectedList in a RecyclerView, or shows an
 * empty-state text. It reuses the same layout and view ids as ApprovedFuelFragment. onCreateView
 * inflates the layout, bindViews keeps the empty text and the list and hides the bottom bar, and
 * showTrips chooses between the list and the text from the static list's size. The fragment
 * implements View.OnClickListener, but its onClick only reads the view id. onDestroyView clears
 * the lookup cache.
 */
package com.ralvimex.drive.activity.fuelearnings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.adapter.FuelRequestListAdapter;
import com.ralvimex.drive.R;

import java.util.HashMap;

/**
 * Shows the rejected fuel requests from DriveFuelRequest.rejectedList, using the same layout as the
 * approved tab.
 */
public final class PendingFuelFragment extends Fragment implements View.OnClickListener {

    private RecyclerView tripsList;
    private FuelRequestListAdapter tripsAdapter;
    private TextView emptyText;
    // View lookup cache, cleared when the view is destroyed
    private HashMap cache;

    /**
     * Must run before showTrips, which uses both views. If the layout has no LL_fuelbottom, this
     * line throws out of onCreateView, because no try block guards it.
     */
    private final void bindViews(View rootView) {
        this.emptyText = (TextView)rootView.findViewById(R.id.txt_norequest);
        View linearLayout = rootView.findViewById(R.id.LL_fuelbottom);
        linearLayout.setVisibility(View.GONE);
        this.tripsList = (RecyclerView)rootView.findViewById(R.id.list_fuelrequest);
    }

    public void clearCache() {
        HashMap viewCache = this.cache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Each call builds a new layout manager and a new adapter over the shared rejectedList. For
     * example, with two rejected requests the RecyclerView is made visible and the empty text is
     * hidden.
     */
    public final void showTrips() {
        try {
            LinearLayoutManager mManager;
            // The list shows when there are rejected requests, otherwise the empty text; missing
            // shared data is only logged.
            if (DriveFuelRequest.rejectedList.size() > 0) {
                this.tripsList.setVisibility(View.VISIBLE);
                this.emptyText.setVisibility(View.GONE);
                Activity activity = this.getActivity();
                mManager = new LinearLayoutManager(activity);
                this.tripsList.setLayoutManager(mManager);
                this.tripsList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));
                this.tripsList.setItemAnimator(new DefaultItemAnimator());
                // The adapter wraps the static rejectedList object itself, with null as its third
                // argument.
                this.tripsAdapter = new FuelRequestListAdapter(this.getActivity(), DriveFuelRequest.rejectedList, null);
                this.tripsList.setAdapter(this.tripsAdapter);
            } else {
                this.tripsList.setVisibility(View.GONE);
                this.emptyText.setVisibility(View.VISIBLE);
            }
        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }

    @Override
    public void onClick(@NotNull View v) {
        v.getId();
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the approved-tab layout without attaching it to the container, since the
        // fragment manager attaches the returned view itself.
        View rootview = inflater.inflate(R.layout.activity_infuelapproved, container, false);
        bindViews(rootview);
        showTrips();
        return rootview;
    }

    @Override
    public void onDestroyView() {
        // The superclass finishes tearing down the view before the cache is cleared.
        super.onDestroyView();
        this.clearCache();
    }
}
