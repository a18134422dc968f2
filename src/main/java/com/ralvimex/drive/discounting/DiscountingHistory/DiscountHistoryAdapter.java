/*
 * Renders each disbursement from the history response as one row with its status, invoice ids,
 * dates and amounts. The adapter keeps the list it was given and only reads from it. Each row is
 * filled entirely in onBindViewHolder from views the holder looked up once.
 */
package com.ralvimex.drive.discounting.DiscountingHistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import app.models.DisbursementResponse;

import java.util.List;

public class DiscountHistoryAdapter extends RecyclerView.Adapter<DiscountHistoryAdapter.HistoryViewHolder> {

    private List<DisbursementResponse.Disbursement> items;

    public DiscountHistoryAdapter(Context context, List<DisbursementResponse.Disbursement> items) {

        this.items=items;

    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.discount_history_item,parent,false);
        HistoryViewHolder viewHolder=new HistoryViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {

        holder.requestStatus.setText(items.get(position).getStatus());
        // Every "[" and "]" is removed from the invoices' string form, so a list printed as [A, B]
        // shows as "A, B".
        holder.tripId.setText(items.get(position).
                getInvoices().toString().replace("[","").replace("]",""));

        holder.requestDate.setText(items.get(position).getRequestedAt()+"");
        // Only the part of the due date before "T" is shown.
        holder.paymentDate.setText((items.get(position).getDueDate().split("T")[0]) +"");
        holder.amountDisbursed.setText(items.get(position).getDisbursedAmount() +"");
        // The charges shown are the discounting charge plus taxes plus the processing fee, each
        // parsed as a float, so "50", "9" and 10 give 69.0. The fee is appended to "" first
        // because Float.valueOf takes a String, and any non-numeric value throws during binding.
        float totalDiscountCharges= Float.valueOf(items.get(position).getDiscountingCharge()) +Float.valueOf(items.get(position).getTaxes()) +Float.valueOf(items.get(position).getProcessingFee() +"");
        holder.discountCharges.setText(totalDiscountCharges +"");
        holder.amountOutstanding.setText(items.get(position).getOutstandingAmount()+"");
        holder.offerAmount.setText(items.get(position).getOfferedAmount()+"");
        // The processing fee is counted in the combined charges above and is also shown on its
        // own.
        holder.processingFee.setText((items.get(position).getProcessingFee()+""));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView requestStatus,tripId;
        public TextView requestDate,paymentDate,amountDisbursed,discountCharges,amountOutstanding;
        public TextView offerAmount,processingFee;

        public HistoryViewHolder(View v) {
            super(v);
            requestStatus =(TextView) v.findViewById(R.id.txt_request_status);
            tripId =(TextView) v.findViewById(R.id.txt_trip_id);
            requestDate = (TextView) v.findViewById(R.id.txt_request_on);
            paymentDate = (TextView) v.findViewById(R.id.txt_payment_date);
            amountDisbursed =(TextView) v.findViewById(R.id.txt_amt_disbursed);
            discountCharges =(TextView) v.findViewById(R.id.txt_discount_charges);
            amountOutstanding =(TextView) v.findViewById(R.id.txt_amt_outstanding);
            offerAmount = (TextView) v.findViewById(R.id.txt_offer_amount);
            processingFee = (TextView) v.findViewById(R.id.txt_processing_fee);
        }
    }
}
