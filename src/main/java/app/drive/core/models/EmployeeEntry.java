package app.drive.core.models;

/**
 * One employee of a planned trip, from a '~' record of the trip packet's employee field:
 * 0 name, 1 id, 2 pickup location, 3 scheduled time, 5 gender.
 */
public class EmployeeEntry {
    private final String location;
    private final String scheduledTime;

    public EmployeeEntry(String[] parts, String tripCode, String seatingCapacity, String specialNeed) {
        this.location = parts[2];
        this.scheduledTime = parts[3];
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getLocation() {
        return location;
    }
}
