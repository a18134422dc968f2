package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import java.util.ArrayList;

import app.models.TextBlock;

/**
 * Earnings rows (footer = date, subtitle = amount, title = number of trips). The filter keeps the
 * rows whose date, amount or trips contain the text; a tap reports the row's date.
 */
public class MonthlyEarningsAdapter extends RecyclerView.Adapter<MonthlyEarningsAdapter.EarningHolder> implements Filterable {

    private final Context context;
    private final ArrayList<TextBlock> earnings;
    private ArrayList<TextBlock> shown;
    private final OnMonthClickListener listener;

    public interface OnMonthClickListener {
        void onClick(String date);
    }

    public MonthlyEarningsAdapter(Context context, ArrayList<TextBlock> earnings, OnMonthClickListener listener) {
        this.context = context;
        this.earnings = earnings;
        this.shown = earnings;
        this.listener = listener;
    }

    static class EarningHolder extends RecyclerView.ViewHolder {
        final TextView date, amount, trips;

        EarningHolder(View view) {
            super(view);
            date = view.findViewById(R.id.list_view_item_date);
            amount = view.findViewById(R.id.list_view_item_amount);
            trips = view.findViewById(R.id.list_view_item_trips);
        }
    }

    @Override
    public EarningHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EarningHolder(LayoutInflater.from(context).inflate(R.layout.item_monthly_earning, parent, false));
    }

    @Override
    public void onBindViewHolder(EarningHolder holder, int position) {
        final TextBlock row = shown.get(position);
        holder.date.setText(row.getFooter());
        holder.amount.setText(row.getSubtitle());
        holder.trips.setText(row.getTitle());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(row.getFooter());
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                ArrayList<TextBlock> kept = new ArrayList<>();
                for (TextBlock row : earnings) {
                    if (row.getFooter().contains(text) || row.getSubtitle().contains(text) || row.getTitle().contains(text)) {
                        kept.add(row);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                shown = (ArrayList<TextBlock>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
