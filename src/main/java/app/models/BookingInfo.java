/*
 * Holds one booking's pickup and dropoff places, vehicle type, luggage and passenger counts and
 * free-text notes, with strings starting empty and counts at 0. A second set of accessors reads
 * and writes the same six fields under month-earnings names, so one class serves as either record
 * with no extra storage.
 */
package app.models;

public class BookingInfo {

    private String pickup = "";
    private String vehicleType = "";
    private String dropoff = "";
    /**
     * Both counts are primitive ints, so they read 0 until set, and the setters accept any int,
     * negative values included.
     */
    private int luggage;
    private int passengers;
    private String notes = "";

    public String getNotes() {
        return notes;
    }

    public int getPassengers() {
        return passengers;
    }

    public String getPickup() {
        return pickup;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getDropoff() {
        return dropoff;
    }

    public int getLuggage() { return luggage;}

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public void setPlaceholderCount(int legacy){

    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setDropoff(String dropoff) {
        this.dropoff = dropoff;
    }

    public void setLuggage(int luggage) {
        this.luggage = luggage;
    }

    // The month-earnings names of the same fields (see Earnings.loadMonthSpinner): pickup is the
    // month name, vehicleType the total amount, dropoff the trip count, passengers the month,
    // luggage the year, notes the service type.
    public String getMonthName() { return pickup; }
    /**
     * Each alias writes the very field its booking twin reads, so setMonthName("March") makes
     * getPickup() return "March" too; an instance can carry only one meaning at a time.
     */
    public void setMonthName(String monthName) { this.pickup = monthName; }
    public String getTotalAmount() { return vehicleType; }
    public void setTotalAmount(String totalAmount) { this.vehicleType = totalAmount; }
    public String getNoOfTrips() { return dropoff; }
    public void setNoOfTrips(String noOfTrips) { this.dropoff = noOfTrips; }
    public int getMonth() { return passengers; }
    public void setMonth(int month) { this.passengers = month; }
    public int getYear() { return luggage; }
    public void setYear(int year) { this.luggage = year; }
    public String getServiceType() { return notes; }
    public void setServiceType(String serviceType) { this.notes = serviceType; }
}
