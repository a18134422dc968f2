/*
 * Mutable profile with phone, email, address, name and a verified flag, plus trip code, trip date,
 * fuel charges and an id in the same object. Every string starts empty and verified starts false,
 * so getters return null only if a setter stored null.
 */
package app.models;

public class UserProfile {

    private String phone = "";
    private String email = "";
    private String address = "";
    private String name = "";

    private boolean verified = false;

    // A trip offered for a new fuel request
    private String tripCode = "";
    private String tripDate = "";
    /**
     * fuelCharges is text, so amounts keep whatever formatting they arrive with and need parsing
     * before arithmetic.
     */
    private String fuelCharges = "";
    /**
     * An empty id looks the same as one that was never set, so test it with isEmpty() rather than
     * against null.
     */
    private String id = "";

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getName() {
        return name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTripCode() {
        return tripCode;
    }

    public void setTripCode(String tripCode) {
        this.tripCode = tripCode;
    }

    public String getTripDate() {
        return tripDate;
    }

    public void setTripDate(String tripDate) {
        this.tripDate = tripDate;
    }

    public String getFuelCharges() {
        return fuelCharges;
    }

    public void setFuelCharges(String fuelCharges) {
        this.fuelCharges = fuelCharges;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
