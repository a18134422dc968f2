/*
 * Mutable bundle of payment-request values held as strings: account, bank and client ids, a
 * reference and a return URL, plus amount, total and twelve other amounts from fee and tax to
 * rounding and refund. The full constructor fills every field, and each setter replaces one value
 * afterwards.
 */
package app.models;

public class PaymentRequest {


    /**
     * Ids and reference are stored as given; the constructor does not check them for null or
     * empty.
     */
    private String accountId;
    private String bankId;
    private String clientId;

    private String reference;

    private String fee;
    private String returnUrl;

    private String tax;

    /**
     * Amounts are strings, so any text is accepted; parsing and arithmetic are left to whoever
     * reads them.
     */
    private String amount;
    private String total;

    private String balance;
    private String discount;
    private String surcharge;
    private String deposit;
    private String refund;
    private String chargeback;
    private String credit;
    private String debit;
    private String adjustment;
    private String rounding;

    /**
     * With this constructor every getter returns null until the matching setter runs.
     */
    public PaymentRequest() {

    }

    /**
     * amount and total become text via String.valueOf(double): 99.5 gives "99.5", 20 gives "20.0",
     * and 12345678.0 gives "1.2345678E7", because doubles of 10^7 or more print in exponent form.
     * The two are kept as passed, with no link between them.
     */
    public PaymentRequest(String accountId, String bankId, String clientId, String reference, String returnUrl, double amount, double total) {

        this.accountId = accountId;
        this.bankId = bankId;
        this.clientId = clientId;
        this.reference = reference;
        // Fee, tax and the ten amounts below all start as the string "0"; only amount and total
        // carry the caller's numbers.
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
    }

    /**
     * Setters keep the string verbatim: setTotal("20") stores "20" where the constructor would
     * have stored "20.0".
     */
    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public String getBankId() {
        return bankId;
    }

    public String getClientId() {
        return clientId;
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

    public void setRounding(String rounding) {
        this.rounding = rounding;
    }

    public void setRefund(String refund) {
        this.refund = refund;
    }
}
