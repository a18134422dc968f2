/*
 * Shows TransactionSession days with date, trips, amount, due amount, status and a check box, and
 * sums the ticked days on request. The adapter owns a copy of the days, filled by setItems. Each
 * tick is kept on the day object itself through setActive, so getSelectedSummary reads ticks
 * straight from the models. Only days whose isDue() is true show their check box. A tap anywhere
 * on a row sends the day's description to the listener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.models.TransactionSession;

/**
 * The days of a month on the earnings screen: date, trips, amount, due and payment status. A day
 * still due (isDue()) can be ticked for payment; a tap on a row asks for that day's trips.
 */
public class TripEarningsAdapter extends RecyclerView.Adapter<TripEarningsAdapter.Row> {

    public interface OnTripClickListener {
        void onDayClick(String date);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView date, trips, amount, due, status;
        final CheckBox select;

        Row(View view) {
            super(view);
            date = view.findViewById(R.id.list_view_item_date);
            trips = view.findViewById(R.id.list_view_item_trips);
            amount = view.findViewById(R.id.list_view_item_amount);
            due = view.findViewById(R.id.list_view_item_due);
            status = view.findViewById(R.id.list_view_item_status);
            select = view.findViewById(R.id.list_view_item_checkbox);
        }
    }

    private final Context context;
    private final OnTripClickListener listener;
    private final List<TransactionSession> items = new ArrayList<>();

    public TripEarningsAdapter(Context context, OnTripClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the given days into the adapter's own list and redraws. Later changes to the caller's
     * list do not show until the next call.
     */
    public void setItems(List<TransactionSession> days) {
        items.clear();
        items.addAll(days);
        notifyDataSetChanged();
    }

    /** "NA" when no day is ticked, else "total due~date,date,..." of the ticked days. */
    public String getSelectedSummary() {
        BigDecimal total = BigDecimal.ZERO;
        List<String> dates = new ArrayList<>();
        for (TransactionSession day : items) {
            if (day.isActive()) {
                // Each balance must be a decimal string, or new BigDecimal throws
                // NumberFormatException. BigDecimal keeps the sum exact; e.g. "120.50" plus "80"
                // gives 200.50.
                total = total.add(new BigDecimal(day.getBalance()));
                dates.add(day.getDescription());
            }
        }
        // Example: two ticked days described "D1" and "D2" with those balances give
        // "200.50~D1,D2".
        return dates.isEmpty() ? "NA" : total.toPlainString() + "~" + String.join(",", dates);
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.item_trip_earnings, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        TransactionSession day = items.get(position);
        row.date.setText(day.getDescription());
        row.trips.setText(day.getTitle());
        row.amount.setText(day.getReference());
        row.due.setText(day.getBalance());
        try {
            // getCurrency holds the colour string for the due text. Color.parseColor accepts forms
            // such as "#FF0000" and throws IllegalArgumentException on a string it cannot read.
            row.due.setTextColor(Color.parseColor(day.getCurrency()));
        } catch (IllegalArgumentException e) {
            // no colour given: the default text colour stays
        }
        row.status.setText(day.getStatus());
        // Cleared first so that setChecked on a recycled row does not call the previous day's
        // setActive.
        row.select.setOnCheckedChangeListener(null);
        row.select.setChecked(day.isActive());
        // INVISIBLE keeps the box's space so the columns line up. A hidden box still reflects
        // isActive, and a ticked day counts in getSelectedSummary whether or not it is due.
        row.select.setVisibility(day.isDue() ? View.VISIBLE : View.INVISIBLE);
        row.select.setOnCheckedChangeListener((button, checked) -> day.setActive(checked));
        row.itemView.setOnClickListener(v -> listener.onDayClick(day.getDescription()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
