/*
 * Binds a list of stopovers to RecyclerView rows that are drawn as a vertical route, with one row
 * per stop. Each holder inflates the stopover_item layout once and is then rebound by position.
 * Binding sets the address text, and the row's place in the list decides which connecting lines
 * and end dots show and how heavy the text is. The adapter keeps the caller's list by reference,
 * so the row count and contents follow that list.
 */
package com.ralvimex.drive.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ResourceIds;

import app.models.Stopover;

import com.ralvimex.drive.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class StopOverAdapter extends RecyclerView.Adapter<StopOverAdapter.StopOverViewHolder> {
    /**
     * This is the same list object the caller passed in, with no copy taken, so changes made
     * elsewhere reach the screen only after the adapter is notified.
     */
    private final ArrayList<Stopover> stopOvers;
    /**
     * Used both to inflate rows and to load the circle drawable.
     */
    private final Context context;

    /**
     * Both arguments are checked here, so a null fails at construction rather than at the first
     * bind.
     */
    public StopOverAdapter(ArrayList<Stopover> stopOvers,Context activity) {
        super();
        Intrinsics.checkNotNullParameter(stopOvers, "stopOvers");
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.stopOvers = stopOvers;
        this.context = activity;
    }

    @Override
    public void onBindViewHolder(StopOverViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Rows with a null or blank address show no text, whatever the recycled view had.
        String address=stopOvers.get(position).getAddress();
        if (address != null && !StringsKt.isBlank(address)) {
            TextView view = (TextView)holder.getView().findViewById(ResourceIds.tv_stop_location);
            Intrinsics.checkNotNullExpressionValue(view, "holder.view.tv_stop_location");
            view.setText(stopOvers.get(position).getAddress());
        } else {
            ((TextView)holder.getView().findViewById(ResourceIds.tv_stop_location)).setText("");
        }

        View view1 = holder.getView();
        // Holders are recycled, so every visibility and typeface is set in both branches;
        // otherwise a row that was once first would keep its hidden top line and bold text. With
        // three stops, row 0 hides the top line, shows the pickup dot and is bold. Row 1 shows
        // both lines and no dots, with normal text. Row 2 hides the bottom line, shows the drop
        // dot and is bold.
        if (position == 0) {
            view1 = view1.findViewById(ResourceIds.top_line);
            Intrinsics.checkNotNullExpressionValue(view1, "holder.view.top_line");
            view1.setVisibility(View.INVISIBLE);
            view1 = (ImageView)holder.getView().findViewById(ResourceIds.dot_pick);
            Intrinsics.checkNotNullExpressionValue(view1, "holder.view.dot_pick");
            view1.setVisibility(View.VISIBLE);
            TextView text = (TextView)holder.getView().findViewById(ResourceIds.tv_stop_location);
            text.setTypeface(null, Typeface.BOLD);
        } else {
            holder.getView().findViewById(ResourceIds.top_line).setVisibility(View.VISIBLE);
            view1 = (ImageView)view1.findViewById(ResourceIds.dot_pick);
            Intrinsics.checkNotNullExpressionValue(view1, "holder.view.dot_pick");
            view1.setVisibility(View.INVISIBLE);
            TextView text = (TextView)holder.getView().findViewById(ResourceIds.tv_stop_location);
            text.setTypeface(null, Typeface.NORMAL);
        }

        // This test runs separately from the first-row test, so with a single stop both branches
        // apply: both lines are hidden, both dots show and the text is bold. The else branch
        // leaves the typeface as the first test set it.
        if (position == this.stopOvers.size() - 1) {
            view1 = (View)holder.getView().findViewById(ResourceIds.bottom_line);
            Intrinsics.checkNotNullExpressionValue(view1, "holder.view.bottom_line");
            view1.setVisibility(View.INVISIBLE);
            view1 = (ImageView)holder.getView().findViewById(ResourceIds.dot_drop);
            Intrinsics.checkNotNullExpressionValue(view1, "holder.view.dot_drop");
            view1.setVisibility(View.VISIBLE);
            TextView text = (TextView)holder.getView().findViewById(ResourceIds.tv_stop_location);
            text.setTypeface(null, Typeface.BOLD);
        } else {
            holder.getView().findViewById(ResourceIds.bottom_line).setVisibility(View.VISIBLE);
            view1 = (ImageView)holder.getView().findViewById(ResourceIds.dot_drop);
            Intrinsics.checkNotNullExpressionValue(view1, "holder.view.dot_drop");
            view1.setVisibility(View.INVISIBLE);
        }

        // The drawable is looked up again on every bind and is the same for every row.
        Drawable oval_drawable = AppCompatResources.getDrawable(context, R.drawable.ic_oval_circle_blue);
        ((ImageView)holder.getView().findViewById(ResourceIds.circle)).setImageDrawable(oval_drawable);
    }

    @Override
    public StopOverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's params are resolved.
        View view = LayoutInflater.from(this.context).inflate(R.layout.stopover_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "LayoutInflater.from(acti\u2026over_item, parent, false)");
        StopOverAdapter.StopOverViewHolder viewHolder = new StopOverAdapter.StopOverViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return this.stopOvers.size();
    }

    /**
     * Keeps the inflated row root, and each bind looks up the child views by id again rather than
     * caching them.
     */
    public static final class StopOverViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public StopOverViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
        }

        public final View getView() {
            return this.view;
        }
    }
}
