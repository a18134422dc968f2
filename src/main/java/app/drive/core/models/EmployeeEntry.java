package app.drive.core.models;

/**
 * One employee of a planned trip, from a '~' record of the trip packet's employee field (the
 * emstripdetails columns in OrderRecord's order): 2 pickup address, 9 pickup time.
 */
public class EmployeeEntry {
    private final String location;
    private final String scheduledTime;

    /**
     * parts needs at least ten fields, or ArrayIndexOutOfBoundsException; the trip code, seating
     * capacity and special need are not kept.
     */
    public EmployeeEntry(String[] parts, String tripCode, String seatingCapacity, String specialNeed) {
        this.location = parts[2];
        this.scheduledTime = parts[9];
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getLocation() {
        return location;
    }
}
