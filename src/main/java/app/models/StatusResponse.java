/*
 * Gson model of a status response: a code, an error text and one nested ResponseData object
 * describing a request with its status, due date, offered amount, charges, taxes and processing
 * fee. Both classes implement Serializable so a parsed response can go through Java serialization.
 */
package app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class StatusResponse implements Serializable {

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("error")
    private String error;

    /**
     * Null when the data key is absent, so check it before calling getData().getStatus().
     */
    @Expose
    @SerializedName("data")
    private ResponseData data;

    public String getCode() {
        return code;
    }

    public ResponseData getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    /**
     * A non-static inner class has a hidden field referring to its enclosing StatusResponse; when
     * that field is set, Java serialization writes the enclosing object too, so it has to stay
     * Serializable.
     */
    public class ResponseData implements Serializable {

        /** The offer's code, which accepting it names. */
        @Expose
        @SerializedName("code")
        private String code;
        @Expose
        @SerializedName("status")
        private String status;
        /** The number of invoices in the request. */
        @Expose
        @SerializedName("data")
        private String data;
        @Expose
        @SerializedName("due_date")
        private String dueDate;
        @Expose
        @SerializedName("offered_amount")
        private String offeredAmount;
        @Expose
        @SerializedName("discounting_charge")
        private String discountingCharge;
        @Expose
        @SerializedName("taxes")
        private String taxes;
        /**
         * Primitive double, so an absent processing_fee reads as 0.0, while the string fields
         * beside it stay null.
         */
        @Expose
        @SerializedName("processing_fee")
        private double processingFee;

        public String getCode() {
            return code;
        }

        public String getStatus() {
            return status;
        }

        public String getData() {
            return data;
        }

        public String getDueDate() {
            return dueDate;
        }

        public String getOfferedAmount() {
            return offeredAmount;
        }

        public String getDiscountingCharge() {
            return discountingCharge;
        }

        public String getTaxes() {
            return taxes;
        }

        public double getProcessingFee() {
            return processingFee;
        }

        public String getDescription() {

            throw null;
        }

        public List<String> getMessages() {
            throw null;
        }

    }
}
