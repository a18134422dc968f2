package app.models;

/**
 * One trip of the driver's shifts list. EMS and planned trips carry their trip id, reference and
 * detail; RAC and taxi trips carry their id, location and date first, then fields of their own.
 */
public class TripItem {

    private final String type;
    private final String[] fields;

    public TripItem(String type, String tripId, String reference, String detail) {
        this.type = type;
        this.fields = new String[]{tripId, reference, detail};
    }

    public TripItem(String type, String id, String location, String date, String extra1, String extra2) {
        this.type = type;
        this.fields = new String[]{id, location, date, extra1, extra2};
    }

    public TripItem(String type, String id, String location, String date, String extra1, String extra2,
                    String extra3, String extra4, String extra5) {
        this.type = type;
        this.fields = new String[]{id, location, date, extra1, extra2, extra3, extra4, extra5};
    }

    public String getType() {
        return type;
    }

    public String getTripId() {
        return fields[0];
    }

    public String getReference() {
        return fields[1];
    }

    public String getDetail() {
        return fields[2];
    }

    public String getId() {
        return fields[0];
    }

    public String getLocation() {
        return fields[1];
    }

    public String getDate() {
        return fields[2];
    }
}
