/*
 * Lists UserProfile trips with a check box each and reports every check change to the listener
 * with the trip code, fuel charges and id. The set of checked ids is held by the adapter, not by
 * the views, so a row that scrolls away and is rebound shows the right state. The listener is
 * called without a null check and must be given.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.models.UserProfile;

/**
 * Trips open for a new fuel request, each with a check box; checking or unchecking one reports
 * its fuel charges and id.
 */
public class NewRequestAdapter extends RecyclerView.Adapter<NewRequestAdapter.TripHolder> {

    private final Context context;
    private final ArrayList<UserProfile> trips;
    private final OnNewRequestListener listener;
    /**
     * Keyed by trip id. A HashSet ignores a second add of the same id, so each checked trip is
     * held once.
     */
    private final Set<String> selected = new HashSet<>();

    public interface OnNewRequestListener {
        void onSelected(String message, String fuelAmount, String tripId);

        void onDeselected(String message, String fuelAmount, String tripId);
    }

    public NewRequestAdapter(Context context, ArrayList<UserProfile> trips, OnNewRequestListener listener) {
        this.context = context;
        this.trips = trips;
        this.listener = listener;
    }

    static class TripHolder extends RecyclerView.ViewHolder {
        final TextView tripCode, tripDate, charges;
        final CheckBox select;

        TripHolder(View view) {
            super(view);
            tripCode = view.findViewById(R.id.txt_tripcode);
            tripDate = view.findViewById(R.id.txt_tripdate);
            charges = view.findViewById(R.id.txt_fuelamount);
            select = view.findViewById(R.id.checkBox_status);
        }
    }

    @Override
    public TripHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TripHolder(LayoutInflater.from(context).inflate(R.layout.item_fuel_trip, parent, false));
    }

    @Override
    public void onBindViewHolder(TripHolder holder, int position) {
        final UserProfile trip = trips.get(position);
        holder.tripCode.setText(trip.getTripCode());
        holder.tripDate.setText(trip.getTripDate());
        holder.charges.setText(trip.getFuelCharges());
        // Clears the old callback before setChecked. Otherwise, restoring a recycled row's state
        // would fire the previous trip's callback and report a change the user never made.
        holder.select.setOnCheckedChangeListener(null);
        // The checked state comes from selected, so it survives recycling of the check box.
        holder.select.setChecked(selected.contains(trip.getId()));
        holder.select.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                selected.add(trip.getId());
                // The trip code fills the message argument of both callbacks.
                listener.onSelected(trip.getTripCode(), trip.getFuelCharges(), trip.getId());
            } else {
                selected.remove(trip.getId());
                listener.onDeselected(trip.getTripCode(), trip.getFuelCharges(), trip.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }
}
