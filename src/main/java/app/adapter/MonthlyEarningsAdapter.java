/*
 * Lists TextBlock rows with a footer, title and subtitle, can hide every subtitle by a stored
 * preference, and narrows the list by a text filter. It keeps two references: earnings, the full
 * list as given, which every filter pass searches, and items, the list that is shown and bound.
 * Both start as the same list. A finished filter swaps items for a new list of matches and
 * redraws, leaving earnings untouched, so a later, broader query can bring rows back. When a
 * listener was given, a tap hands it the row's footer.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.TextBlock;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import java.util.ArrayList;

/**
 * Rows of footer (a date or trip number), title (trips, or distance and duration) and subtitle
 * (amount). With a listener, a tap hands it the row's footer. The filter keeps the rows whose
 * date, amount or trips contain the text.
 */
public class MonthlyEarningsAdapter extends RecyclerView.Adapter<MonthlyEarningsAdapter.Row> implements Filterable {

    public interface OnMonthClickListener {
        void onClick(String date);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView footer, title, subtitle;

        Row(View view) {
            super(view);
            footer = view.findViewById(R.id.txt_tripdate);
            title = view.findViewById(R.id.txt_nooftrips);
            subtitle = view.findViewById(R.id.txt_trip_amt);
        }
    }

    private final Context context;
    private final ArrayList<TextBlock> earnings;
    private ArrayList<TextBlock> items;
    private final OnMonthClickListener listener;
    /**
     * Read once in the constructor from the AMOUNTHIDESTATUS preference, so a change to that
     * preference shows only in a newly built adapter.
     */
    private final boolean amountHidden;

    public MonthlyEarningsAdapter(Context context, ArrayList<TextBlock> items, OnMonthClickListener listener) {
        this.context = context;
        this.earnings = items;
        this.items = items;
        this.listener = listener;
        this.amountHidden = new PreferenceStore(context).getBoolean("AMOUNTHIDESTATUS", false);
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.item_monthly_earnings, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        TextBlock item = items.get(position);
        row.footer.setText(item.getFooter());
        row.title.setText(item.getTitle());
        row.subtitle.setText(item.getSubtitle());
        // INVISIBLE hides the amount but keeps its space, so rows keep the same layout whether
        // amounts are hidden or not.
        row.subtitle.setVisibility(amountHidden ? View.INVISIBLE : View.VISIBLE);
        if (listener != null) {
            row.itemView.setOnClickListener(v -> listener.onClick(item.getFooter()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                ArrayList<TextBlock> kept = new ArrayList<>();
                // Searches earnings rather than items, so each query starts from the full list
                // instead of the previous result.
                for (TextBlock row : earnings) {
                    // A case-sensitive substring test on all three texts; e.g. the query "Mar"
                    // keeps a row whose footer is "12 Mar" but not one whose footer is "12 mar".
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
                // Runs on the main thread after performFiltering. From here items points at the
                // new list, so positions and getItemCount follow the matches.
                items = (ArrayList<TextBlock>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
