/*
 * Mutable summary of a ride: origin, destination and vehicle strings, integer duration and
 * distance, and three more strings for statusMessage, petrolBunkDetails and indentNumber. Strings
 * start empty and the two numbers start at 0.
 */
package app.models;

public class RideSummary {

    private String origin = "";
    private String destination = "";
    /**
     * Whole numbers only: a fractional duration or distance must be rounded before setDuration or
     * setDistance, and no unit is fixed here.
     */
    private int duration;
    private int distance;
    private String vehicle = "";
    private String statusMessage = "";
    private String petrolBunkDetails = "";
    private String indentNumber = "";

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public String getDestination() {
        return destination;
    }

    public String getVehicle() {
        return vehicle;
    }

    public String getOrigin() {
        return origin;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Assigns the argument directly, so null is accepted and replaces the empty-string default;
     * the two setters below behave the same way.
     */
    public void setStatusMessage(String legacy){
        this.statusMessage = legacy;
    }

    public void setPetrolBunkDetails(String legacy){
        this.petrolBunkDetails = legacy;
    }

    public void setIndentNumber(String legacy){
        this.indentNumber = legacy;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getPetrolBunkDetails() {
        return petrolBunkDetails;
    }

    public String getIndentNumber() {
        return indentNumber;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
