/*
 * Shows a list of RideSummary entries as read-only fuel-request rows and forwards every row tap to
 * one shared click listener. RequestHolder does the field-to-view binding in show().
 * FuelListAdapter's holder reuses show(), so both lists lay out the same five values the same way.
 * The adapter reads the list it was given without copying it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import java.util.List;

import app.models.RideSummary;

/**
 * Read-only rows of fuel requests: request id, time, status text, requested and approved amount.
 */
public class FuelRequestListAdapter extends RecyclerView.Adapter<FuelRequestListAdapter.RequestHolder> {

    private final Context context;
    private final List<RideSummary> requests;
    private final View.OnClickListener listener;

    public FuelRequestListAdapter(Context context, List<RideSummary> requests, View.OnClickListener listener) {
        this.context = context;
        this.requests = requests;
        this.listener = listener;
    }

    /** A fuel request's row: also the base of the selectable rows of FuelListAdapter. */
    public static class RequestHolder extends RecyclerView.ViewHolder {
        final TextView requestNo, requestOn, status, amount, approved;

        public RequestHolder(View view) {
            super(view);
            requestNo = view.findViewById(R.id.txt_requestno);
            requestOn = view.findViewById(R.id.txt_request_on);
            status = view.findViewById(R.id.txt_request_status);
            amount = view.findViewById(R.id.txt_fuelamount);
            approved = view.findViewById(R.id.txt_eligbleamt);
        }

        /** Shows the request's id, time, status text, requested and approved amount. */
        public void show(RideSummary request) {
            // The view ids map getVehicle to the request number, getOrigin to the request time,
            // getDuration to the requested amount and getDistance to the approved amount.
            requestNo.setText(request.getVehicle());
            requestOn.setText(request.getOrigin());
            status.setText(request.getStatusMessage());
            amount.setText(String.valueOf(request.getDuration()));
            // String.valueOf turns the number into text, because setText given an int would read
            // it as a string resource id; e.g. 250 shows as "250".
            approved.setText(String.valueOf(request.getDistance()));
        }
    }

    @Override
    public RequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RequestHolder(LayoutInflater.from(context).inflate(R.layout.item_fuel_request, parent, false));
    }

    @Override
    public void onBindViewHolder(RequestHolder holder, int position) {
        holder.show(requests.get(position));
        // The same listener serves every row, so it must tell rows apart by the view it receives;
        // with a null listener, taps go unhandled.
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }
}
