package app.models;

/** A passenger of a planned trip as its details list it; the trip's seating and special need. */
public class EmployeeInfo {

    private final String name, id, gender;
    private String seatingCapacity, specialNeed;

    public EmployeeInfo(String name, String id, String gender) {
        this.name = name;
        this.id = id;
        this.gender = gender;
    }

    /** A trip's summary: its seating capacity and special need. */
    public EmployeeInfo(String seatingCapacity, String specialNeed) {
        this(null, null, null);
        this.seatingCapacity = seatingCapacity;
        this.specialNeed = specialNeed;
    }

    public String getSeatingCapacity() {
        return seatingCapacity;
    }

    public String getSpecialNeed() {
        return specialNeed;
    }
}
