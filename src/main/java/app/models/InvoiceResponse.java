/*
 * Gson model of an invoice-list response: a code, an error text, messages, a row count and a list
 * of invoices, each mapped from its JSON key by @SerializedName. Invoice adds one field of local
 * state, selected, that the JSON does not supply.
 */
package app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InvoiceResponse {

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("messages")
    private List<String> messages = null;

    /**
     * Null when the key is absent; an empty JSON array gives an empty list instead.
     */
    @Expose
    @SerializedName("data")
    private List<Invoice> data = null;

    /**
     * Boxed, so a missing rowCount is null rather than 0.
     */
    @Expose
    @SerializedName("rowCount")
    private Integer rowCount;

    public String getCode() {
        return code;
    }

    public List<Invoice> getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public class Invoice  {

        @Expose
        @SerializedName("corporate_name")
        private String corporateName;
        @Expose
        @SerializedName("uid")
        private String uid;
        @Expose
        @SerializedName("vendor_uid")
        private String vendorUid;
        @Expose
        @SerializedName("corporate_uid")
        private String corporateUid;
        @Expose
        @SerializedName("invoice_date")
        private String invoiceDate;
        /**
         * Boxed Double, so an absent amount is null and must be checked before arithmetic.
         */
        @Expose
        @SerializedName("amount_available_for_driver")
        private Double amountAvailableForDriver;

        private boolean selected;

        public Double getAmountAvailableForDriver() {
            return amountAvailableForDriver;
        }

        public String getCorporateName() {
            return corporateName;
        }

        public String getCorporateUid() {
            return corporateUid;
        }

        public String getInvoiceDate() {
            return invoiceDate;
        }

        public String getUid() {
            return uid;
        }

        public String getVendorUid() {
            return vendorUid;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
