/*
 * Mutable bundle of payment values, all kept as strings: account, bank and client ids, a
 * reference, a return URL, a token and a nonce, plus amount, total and twelve other amounts such
 * as tax, fee, discount and refund. The full constructor fills every field, setting amount and
 * total from doubles and each other amount to "0"; setters then replace single values. It has the
 * fields of PaymentRequest plus token and nonce.
 */
package app.models;

public class PaymentOrder {

    private String reference;
    private String token;
    private String nonce;
    private String accountId;
    private String bankId;
    private String clientId;

    private String fee;
    private String returnUrl;

    private String tax;

    /**
     * Amounts are strings throughout, so any text can be stored and callers must parse before
     * doing arithmetic.
     */
    private String amount;
    private String total;

    private String balance;
    private String discount;
    private String surcharge;
    private String deposit;
    private String chargeback;
    private String refund;
    private String credit;
    private String debit;

    private String rounding;
    private String adjustment;

    /**
     * Leaves every field null, so getters return null until a setter runs, unlike the full
     * constructor's "0" defaults.
     */
    public PaymentOrder() {

    }

    /**
     * Converts amount and total with String.valueOf(double), so 150 becomes "150.0", 0.1 + 0.2
     * becomes "0.30000000000000004", and values of 1.0E7 or more use exponent form such as
     * "1.0E7". Amount and total are stored as given, independent of each other and of fee or tax.
     */
    public PaymentOrder(String accountId, String bankId, String clientId, String reference, String returnUrl, double amount, double total, String token, String nonce) {

        this.accountId = accountId;
        this.bankId = bankId;
        this.clientId = clientId;
        this.reference = reference;
        // Fee, tax and every other adjustment amount start as the string "0", not as null or
        // empty.
        this.fee = "0";
        this.returnUrl = returnUrl;
        this.tax = "0";
        this.amount = String.valueOf(amount);
        this.total = String.valueOf(total);
        this.balance  = "0";
        this.discount  = "0";
        this.surcharge  = "0";
        this.deposit  = "0";
        this.credit  = "0";
        this.debit  = "0";
        this.adjustment  = "0";
        this.rounding  = "0";
        this.refund  = "0";
        this.chargeback  = "0";
        this.token = token;
        this.nonce = nonce;
    }

    /**
     * Setters store the string as given, with no parsing or formatting, so a value set here may
     * differ from the "150.0" style the constructor produces.
     */
    public void setRounding(String rounding) {
        this.rounding = rounding;
    }

    public void setRefund(String refund) {
        this.refund = refund;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDeposit() {
        return deposit;
    }

    public String getCredit() {
        return credit;
    }

    public String getDebit() {
        return debit;
    }

    public String getChargeback() {
        return chargeback;
    }

    public String getAdjustment() {
        return adjustment;
    }

    public String getRounding() {
        return rounding;
    }

    public String getRefund() {
        return refund;
    }

    public String getDiscount() {
        return discount;
    }

    public String getSurcharge() {
        return surcharge;
    }

    public String getBalance() {
        return balance;
    }

    public String getToken() {
        return token;
    }

    public String getBankId() {
        return bankId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getNonce() {
        return nonce;
    }

    public String getAmount() {
        return amount;
    }

    public String getTotal() {
        return total;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTax() {
        return tax;
    }

    public String getFee() {
        return fee;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public String getReference() {
        return reference;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public void setChargeback(String chargeback) {
        this.chargeback = chargeback;
    }

    public void setAdjustment(String adjustment) {
        this.adjustment = adjustment;
    }
}
