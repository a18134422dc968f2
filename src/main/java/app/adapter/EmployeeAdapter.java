/*
 * Binds a list of OrderRecord entries to rows. Each row shows the record's name, and below it the
 * phone and state joined by two spaces. The list is used as given, not copied, so changes to it
 * show only after the owner notifies the adapter. When a listener was given, a tap reports the
 * row's record to it; with a null listener no click handler is set.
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

import app.models.OrderRecord;

/** The employees of an EMS trip: name, id and gender; a tap goes to the listener when there is one. */
public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.EmployeeHolder> {

    public interface OnEmployeeClickListener {
        void onEmployeeClick(View view, OrderRecord item);
    }

    private final List<OrderRecord> employees;
    private final OnEmployeeClickListener listener;

    /**
     * The listener may be null, but employees must not be, because getItemCount reads its size.
     */
    public EmployeeAdapter(List<OrderRecord> employees, OnEmployeeClickListener listener) {
        this.employees = employees;
        this.listener = listener;
    }

    static class EmployeeHolder extends RecyclerView.ViewHolder {
        final TextView name, details;

        EmployeeHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txt_empname);
            details = view.findViewById(R.id.txt_empdetails);
        }
    }

    @NonNull
    @Override
    public EmployeeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EmployeeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.employee_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EmployeeHolder holder, int position) {
        final OrderRecord employee = employees.get(position);
        holder.name.setText(employee.getName());
        // Example: phone "555" and state "Active" give the text "555  Active".
        holder.details.setText(employee.getPhone() + "  " + employee.getState());
        if (listener != null) {
            // The lambda captures the record bound at this position, so a recycled holder reports
            // the row it currently shows.
            holder.itemView.setOnClickListener(v -> listener.onEmployeeClick(v, employee));
        }
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }
}
