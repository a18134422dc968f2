/*
 * Gson model for a set of payment parameters whose JSON keys are upper-case names such as ORDER_ID
 * and TXN_AMOUNT, with @SerializedName mapping each key to a camel-case field. It has getters
 * only, so values come from deserialization and are read back unchanged.
 */
package app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentParams {

    @Expose
    @SerializedName("MID")
    private String mid;
    @Expose
    @SerializedName("ORDER_ID")
    private String orderId;
    @Expose
    @SerializedName("CUST_ID")
    private String custId;
    @Expose
    @SerializedName("CHANNEL_ID")
    private String channelId;
    @Expose
    @SerializedName("INDUSTRY_TYPE_ID")
    private String industryTypeId;
    @Expose
    @SerializedName("WEBSITE")
    private String website;
    /**
     * The amount stays a string, so its formatting is kept exactly as sent.
     */
    @Expose
    @SerializedName("TXN_AMOUNT")
    private String txnAmount;
    @Expose
    @SerializedName("EMAIL")
    private String email;
    @Expose
    @SerializedName("MOBILE_NO")
    private String mobileNo;
    @Expose
    @SerializedName("CALLBACK_URL")
    private String callbackUrl;
    @Expose
    @SerializedName("THEME")
    private String theme;
    /**
     * The checksum is held exactly as received; nothing in this class computes it.
     */
    @Expose
    @SerializedName("CHECKSUMHASH")
    private String checksumHash;
    /**
     * Gson matches keys case-sensitively, so this field fills only from "Id", not from "ID" or
     * "id".
     */
    @Expose
    @SerializedName("Id")
    private String id;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChecksumHash() {
        return checksumHash;
    }

    public String getCustId() {
        return custId;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getIndustryTypeId() {
        return industryTypeId;
    }

    public String getMid() {
        return mid;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTheme() {
        return theme;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public String getWebsite() {
        return website;
    }

}
