package app.models;

/**
 * Distance and duration are plain ints that start at 0; the strings start empty.
 */
public class RideSummary {

    private String origin = "";
    private String destination = "";
    private int duration;
    private int distance;
    private String vehicle = "";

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
     * The three placeholder setters take their argument and store nothing.
     */
    public void setPlaceholderA(String legacy){

    }

    public void setPlaceholderB(String legacy){

    }

    public void setPlaceholderC(String legacy){

    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
