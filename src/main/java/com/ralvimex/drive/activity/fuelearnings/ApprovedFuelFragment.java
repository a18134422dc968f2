/*
 * Lists the fuel requests in DriveFuelRequest.pendingList in a RecyclerView, or shows an
 * empty-state text when that list is empty. onCreateView inflates the layout, bindViews looks up
 * the list and the empty text and hides the bottom bar, and then showTrips reads the static list.
 * showTrips reads the shared list again each time it is called, but onCreateView calls it only
 * once, when the view is built. onDestroyView clears the view lookup cache after the view is torn
 * down.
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
 * Shows the pending fuel requests held in DriveFuelRequest.pendingList, or the empty text when
 * there are none.
 */
public final class ApprovedFuelFragment extends Fragment {

    private RecyclerView tripsList;
    private FuelRequestListAdapter tripsAdapter;
    private TextView emptyText;
    // View lookup cache, cleared when the view is destroyed
    private HashMap cache;

    /**
     * Must run before showTrips, which uses tripsList and emptyText without checking them. It also
     * hides the shared layout's LL_fuelbottom bar for this tab.
     */
    private final void bindViews(View rootView) {
        View linearLayout = rootView.findViewById(R.id.LL_fuelbottom);
        linearLayout.setVisibility(View.GONE);
        this.tripsList = (RecyclerView)rootView.findViewById(R.id.list_fuelrequest);
        this.emptyText = (TextView)rootView.findViewById(R.id.txt_norequest);
    }

    /**
     * Does nothing when no cache map exists.
     */
    public void clearCache() {
        HashMap viewCache = this.cache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Picks the list or the empty text from the size of the static list. With three entries, the
     * list is shown with a new layout manager and adapter. With zero entries, only the empty text
     * is shown. Any exception, such as a null list or views that are not yet bound, is logged and
     * leaves the views as they were.
     */
    public final void showTrips() {
        try {
            LinearLayoutManager mManager;
            if (DriveFuelRequest.pendingList.size() > 0) {
                this.tripsList.setVisibility(View.VISIBLE);
                this.emptyText.setVisibility(View.GONE);
                Activity activity = this.getActivity();
                mManager = new LinearLayoutManager(activity);
                this.tripsList.setLayoutManager(mManager);
                this.tripsList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));
                this.tripsList.setItemAnimator(new DefaultItemAnimator());
                // The adapter wraps the shared static list object that DriveFuelRequest holds, not
                // a copy made here.
                this.tripsAdapter = new FuelRequestListAdapter(this.getActivity(), DriveFuelRequest.pendingList, null);
                this.tripsList.setAdapter(this.tripsAdapter);
            } else {
                this.tripsList.setVisibility(View.GONE);
                this.emptyText.setVisibility(View.VISIBLE);
            }
        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.activity_infuelapproved, container, false);
        bindViews(rootview);
        showTrips();
        return rootview;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the cache only after the superclass has finished tearing down the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }
}
