/*
 * Binds BookingInfo month entries to rows of month and year, trip count and total amount. The
 * AMOUNTHIDESTATUS preference, read once when the adapter is built, removes the amount view from
 * each row. A tap passes the entry's total, service type, month number, year and month name to the
 * listener. The listener is called without a null check, so it must be given.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import java.util.ArrayList;

import app.models.BookingInfo;

/** The month rows of MyEarningsFragment: month, trips and amount; a tap asks for the month's details. */
public class MyEarningsAdapter extends RecyclerView.Adapter<MyEarningsAdapter.Row> {

    public interface OnViewDetailsListener {
        void onViewDetails(String earningStr, String serviceType, int month, int year, String monthName);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView month, trips, amount;

        Row(View view) {
            super(view);
            month = view.findViewById(R.id.txt_MonthName);
            trips = view.findViewById(R.id.txt_totaltrips);
            amount = view.findViewById(R.id.txt_totalamount);
        }
    }

    private final Context context;
    private final ArrayList<BookingInfo> earnings;
    private final OnViewDetailsListener listener;
    private final boolean amountHidden;

    public MyEarningsAdapter(Context context, ArrayList<BookingInfo> earnings, OnViewDetailsListener listener) {
        this.context = context;
        this.earnings = earnings;
        this.listener = listener;
        this.amountHidden = new PreferenceStore(context).getBoolean("AMOUNTHIDESTATUS", false);
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.item_my_earnings, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        BookingInfo earning = earnings.get(position);
        // The month name and the year are joined by one space.
        row.month.setText(earning.getMonthName() + " " + earning.getYear());
        row.trips.setText(earning.getNoOfTrips());
        row.amount.setText(earning.getTotalAmount());
        // GONE, unlike INVISIBLE, also frees the amount's space in the layout.
        row.amount.setVisibility(amountHidden ? View.GONE : View.VISIBLE);
        // The lambda captures this row's entry, so a recycled row reports the entry last bound to
        // it.
        row.itemView.setOnClickListener(v -> listener.onViewDetails(earning.getTotalAmount(), earning.getServiceType(),
                earning.getMonth(), earning.getYear(), earning.getMonthName()));
    }

    @Override
    public int getItemCount() {
        return earnings.size();
    }
}
