package app.models;

/**
 * Counts start at 0 and strings start empty.
 */
public class BookingInfo {

    private String pickup = "";
    private String vehicleType = "";
    private String dropoff = "";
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

    /**
     * Takes its argument and stores nothing.
     */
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
}
