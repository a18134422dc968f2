/*
 * Lists approved fuel requests with the same row binding as FuelRequestListAdapter plus a check
 * box, and reports each check as an Add or Remove of the request's approved amount. Checked
 * request ids are kept in the static checkedIds list, which all instances share and which each new
 * adapter clears in its constructor. Being public and static, that list can be read from outside
 * without a reference to the adapter.
 */
package app.drive.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.FuelRequestListAdapter;
import app.models.RideSummary;

/**
 * Approved fuel requests with a check box each. Checked request ids are kept in checkedIds, and
 * each change reports the request's approved amount as added or removed.
 */
public class FuelListAdapter extends RecyclerView.Adapter<FuelListAdapter.FuelHolder> {

    /** Ids of the checked requests, in the order they were checked. */
    public static List<String> checkedIds = new ArrayList<>();

    private final Context context;
    private final List<RideSummary> requests;
    private final OnFuelCheckListener listener;

    public interface OnFuelCheckListener {
        void onCheckChanged(String mode, int amount);
    }

    public FuelListAdapter(Context context, List<RideSummary> requests, OnFuelCheckListener listener) {
        this.context = context;
        this.requests = requests;
        this.listener = listener;
        // Because the list is static, creating any instance also wipes the selection of every
        // other instance.
        checkedIds.clear();
    }

    static class FuelHolder extends FuelRequestListAdapter.RequestHolder {
        final CheckBox select;

        FuelHolder(View view) {
            super(view);
            select = view.findViewById(R.id.chk_amtselction);
        }
    }

    @Override
    public FuelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FuelHolder(LayoutInflater.from(context).inflate(R.layout.item_fuel_select, parent, false));
    }

    @Override
    public void onBindViewHolder(FuelHolder holder, int position) {
        final RideSummary request = requests.get(position);
        holder.show(request);
        holder.select.setOnCheckedChangeListener(null);
        // Restores the tick from checkedIds, where List.contains compares request ids with equals.
        holder.select.setChecked(checkedIds.contains(request.getVehicle()));
        holder.select.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                checkedIds.add(request.getVehicle());
                // getDistance is the approved amount that the row shows.
                listener.onCheckChanged("Add", request.getDistance());
            } else {
                // List.remove with a String removes only the first equal entry, so one uncheck
                // removes one id.
                checkedIds.remove(request.getVehicle());
                listener.onCheckChanged("Remove", request.getDistance());
            }
        });
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }
}
