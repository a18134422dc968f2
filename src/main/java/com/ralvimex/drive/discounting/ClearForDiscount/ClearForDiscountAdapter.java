/*
 * Shows invoices as checkable rows and keeps each row's checked state on the invoice object
 * itself, so the selection survives scrolling and view recycling. The constructor keeps the
 * caller's list reference rather than a copy, so setSelected changes made here are visible through
 * the caller's list. Callers read the outcome through getSelectedTripIds, which gives the uids of
 * checked invoices, and getSelectionSummary, which gives a summed amount plus corporate and vendor
 * uids.
 */
package com.ralvimex.drive.discounting.ClearForDiscount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import app.models.InvoiceResponse;

import java.util.ArrayList;
import java.util.List;

public class ClearForDiscountAdapter extends RecyclerView.Adapter<ClearForDiscountAdapter.TripViewHolder> {

    private List<InvoiceResponse.Invoice> trips;

    public ClearForDiscountAdapter(Context context,ArrayList<InvoiceResponse.Invoice> trips) {

        this.trips=trips;

    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.clear_for_discount_item,parent,false);
        TripViewHolder viewHolder=new TripViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Walks the list in order and collects getUid of each selected invoice. The result is an empty
     * list when the list is null, empty or has nothing selected.
     */
    public ArrayList  getSelectedTripIds(){

        ArrayList clearedTripIds=new ArrayList();
        if(trips !=null && trips.size()>0) {
            for (int i = 0; i < trips.size(); i++) {
                if(trips.get(i).isSelected()){

                    clearedTripIds.add(trips.get(i).getUid());
                }
            }
        }
        return clearedTripIds;
    }

    /**
     * Sums getAmountAvailableForDriver over the selected invoices and returns
     * "total~corporateUid~vendorUid". For example, selected amounts 100.0 and 50.5 give "150.5~"
     * followed by the uids. The uids come from the first invoice in the list, whether or not it is
     * selected. Returns "NA" when nothing is selected.
     */
    public String getSelectionSummary(){

        // Used only to count the selected rows.
        ArrayList clearedTripIds=new ArrayList();
        double totalSelectedTripAmount=0.0;
        if(trips !=null && trips.size()>0) {
            for (int i = 0; i < trips.size(); i++) {
                if(trips.get(i).isSelected()){
                    totalSelectedTripAmount=totalSelectedTripAmount+(trips.get(i).getAmountAvailableForDriver());
                    clearedTripIds.add(trips.get(i).getUid());
                }
            }
        }
        if(clearedTripIds.size()>0){

            return totalSelectedTripAmount+"~"+trips.get(0).getCorporateUid()
                    +"~"+trips.get(0).getVendorUid();
        }
        else{
            return "NA";
        }
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, final int position) {

        // The listener is attached before setChecked. On a recycled holder, the call below then
        // writes this position's own value back to its invoice. Attaching it afterwards would let
        // the old listener copy this state into the previously bound invoice.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                InvoiceResponse.Invoice invoiceResponse= trips.get(position);
                invoiceResponse.setSelected(isChecked);
                trips.set(position,invoiceResponse);

            }
        });
        holder.checkBox.setChecked(trips.get(position).isSelected());
        holder.tripId.setText(trips.get(position).getUid()+"/"+trips.get(position).getCorporateName());
        // Keeps only the text before the first "T"; a value without "T" is shown whole.
        holder.dateTime.setText(trips.get(position).getInvoiceDate().split("T")[0]);
        holder.purchaseValue.setText(""+ trips.get(position).getAmountAvailableForDriver());

    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    public class TripViewHolder extends RecyclerView.ViewHolder {

        public TextView tripId,dateTime;
        public TextView purchaseValue;
        public CheckBox checkBox;

        public TripViewHolder(View v) {
            super(v);
            tripId = (TextView)v.findViewById(R.id.txt_tripid);
            dateTime = (TextView)v.findViewById(R.id.txt_datetime);
            purchaseValue = (TextView) v.findViewById(R.id.txt_purchasevalue);
            checkBox =(CheckBox) v.findViewById(R.id.checkbox);
        }
    }
}
