/*
 * Mutable state for one transaction session: currency, balance, status, reference, title and
 * description strings plus due and active flags. Strings start empty except balance, and both
 * flags start false.
 */
package app.models;

public class TransactionSession {

    private String currency = "";
    /**
     * Starts as "0" rather than "", so parsing it as a number before any setBalance call gives
     * zero instead of failing on an empty string.
     */
    private String balance = "0";
    private String status = "";
    private boolean due;
    private String reference = "";
    private String title = "";
    private String description = "";
    private boolean active;


    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBalance() {
        return balance;
    }
    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setLegacyTitle(String title){

    }

    public void setLegacyReference(String reference){

    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }


    public boolean isDue() { return due; }
    public void setDue(boolean due) { this.due = due; }


    public String getReference() {
        return reference;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) {
        this.description = description;
    }

    public void setLegacyCount(int legacy){

    }

    public boolean isActive() {return active;}
    public void setActive(boolean active) {this.active = active;}

}
