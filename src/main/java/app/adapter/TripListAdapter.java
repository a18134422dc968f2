/*
 * Binds TripItem trips to rows showing the type with a completed or upcoming tag, the trip id with
 * its reference, and a detail line. One completed flag for the whole adapter picks the tag for
 * every row, so completed and upcoming trips need separate adapters. Each tap hands the view and
 * its trip to the listener, which must not be null.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import java.util.List;

import app.models.TripItem;

/** The trips of one shifts tab; a tap on a row asks for that trip's details. */
public class TripListAdapter extends RecyclerView.Adapter<TripListAdapter.TripHolder> {

    public interface OnTripClickListener {
        void onTripClick(View view, TripItem item);
    }

    private final List<TripItem> trips;
    private final boolean completed;
    private final OnTripClickListener listener;

    public TripListAdapter(List<TripItem> trips, boolean completed, OnTripClickListener listener) {
        this.trips = trips;
        this.completed = completed;
        this.listener = listener;
    }

    static class TripHolder extends RecyclerView.ViewHolder {
        final TextView type, title, detail;

        TripHolder(View view) {
            super(view);
            type = view.findViewById(R.id.txt_triptype);
            title = view.findViewById(R.id.txt_tripcode);
            detail = view.findViewById(R.id.txt_pickuptime);
        }
    }

    @NonNull
    @Override
    public TripHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TripHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TripHolder holder, int position) {
        final TripItem item = trips.get(position);
        // Example: type "Drop" with completed true shows "Drop · completed".
        holder.type.setText(item.getType() + (completed ? " · completed" : " · upcoming"));
        // The trip id and the reference are joined by two spaces.
        holder.title.setText(item.getTripId() + "  " + item.getReference());
        holder.detail.setText(item.getDetail());
        holder.itemView.setOnClickListener(v -> listener.onTripClick(v, item));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }
}
