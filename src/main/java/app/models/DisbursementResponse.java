/*
 * Gson model of a response envelope carrying a result code, an error text, a row count and a list
 * of disbursement records, with @SerializedName mapping the snake_case JSON keys to fields. There
 * are no setters, so values arrive only through deserialization and leave through getters.
 */
package app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DisbursementResponse {
    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("data")
    private List<Disbursement> data = null;

    /**
     * A boxed Integer, so an absent rowCount reads as null rather than 0, and unboxing it would
     * throw NullPointerException.
     */
    @Expose
    @SerializedName("rowCount")
    private Integer rowCount;

    public String getCode() {
        return code;
    }

    public List<Disbursement> getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    /**
     * One disbursement record; its money values arrive as strings except processingFee and
     * outstandingAmount, which Gson parses into numbers.
     */
    public class Disbursement {

        @Expose
        @SerializedName("requested_at")
        private String requestedAt;
        @Expose
        @SerializedName("due_date")
        private String dueDate;

        @Expose
        @SerializedName("status")
        private String status;

        @Expose
        @SerializedName("invoices")
        private List<String> invoices;

        @Expose
        @SerializedName("offered_amount")
        private String offeredAmount;

        @Expose
        @SerializedName("disbursed_amount")
        private String disbursedAmount;

        @Expose
        @SerializedName("discounting_charge")
        private String discountingCharge;

        @Expose
        @SerializedName("taxes")
        private String taxes;

        /**
         * Primitive double, so an absent key leaves 0.0, unlike the String amounts around it,
         * which stay null.
         */
        @Expose
        @SerializedName("processing_fee")
        private double processingFee;

        @Expose
        @SerializedName("outstanding_amount")
        private Integer outstandingAmount;

        public String getDisbursedAmount() {
            return disbursedAmount;
        }

        public String getDiscountingCharge() {
            return discountingCharge;
        }

        public String getDueDate() {
            return dueDate;
        }

        public List<String> getInvoices() {
            return invoices;

        }

        public String getOfferedAmount() {
            return offeredAmount;
        }

        public Integer getOutstandingAmount() {
            return outstandingAmount;
        }

        public double getProcessingFee() {
            return processingFee;
        }

        public String getRequestedAt() {
            return requestedAt;
        }

        public String getStatus() {
            return status;
        }

        public String getTaxes() {
            return taxes;
        }
    }
}
