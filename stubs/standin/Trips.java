package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The driver's trips on the dispatch server, for the backend stand-in: MyShifts lists them by
 * service, GetTripDetails answers a completed trip with its details and an upcoming one with the
 * job command that starts it. A run adds the trips.
 */
public class Trips {

    public static class Trip {
        public final String type, id, reference, date;
        public final boolean completed;
        /** The fields of the trip-details reply (TripCode, EmpDetails, PickupAddress ...). */
        public final Map<String, String> details = new LinkedHashMap<>();
        /** The job command an upcoming trip starts with. */
        public String command;
        public String requestNo;

        Trip(String type, String id, String reference, String date, boolean completed) {
            this.type = type;
            this.id = id;
            this.reference = reference;
            this.date = date;
            this.completed = completed;
        }

        /**
         * The "~" record MyShifts lists the trip as; the status field holds 2 for completed. A RAC
         * record holds its request number in field 1 and its id in field 7.
         */
        String record() {
            String status = completed ? "2" : "1";
            switch (type) {
                case "RAC":
                    return String.join("~", "RAC", requestNo == null ? "" : requestNo, date, "", "", "", status, id, reference, "", "", date);
                case "TAXI":
                    return String.join("~", "TAXI", "", "", "", "", "", "", "", id, reference, "", "", date);
                default:
                    return String.join("~", date + "/" + id, reference, date, status, type);
            }
        }
    }

    public final List<Trip> trips = Collections.synchronizedList(new ArrayList<>());

    public Trips(BackendServer host) {
        host.handle("MyShifts", r -> myShifts());
        host.handle("GetTripDetails", this::tripDetails);
    }

    public Trip add(String type, String id, String reference, String date, boolean completed) {
        Trip trip = new Trip(type, id, reference, date, completed);
        trips.add(trip);
        return trip;
    }

    private JsonObject myShifts() {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", true);
        for (String type : new String[]{"EMS", "PlannedTrip", "RAC", "TAXI"}) {
            List<String> records = new ArrayList<>();
            synchronized (trips) {
                for (Trip t : trips) {
                    if (t.type.equals(type)) {
                        records.add(t.record());
                    }
                }
            }
            reply.addProperty(type, records.isEmpty() ? "Trip unavailable" : type + "|" + String.join(";", records));
        }
        return reply;
    }

    /** The trip whose id is a field of the SUNTRIPDETAILS packet. */
    private JsonObject tripDetails(BackendServer.Request r) {
        String packet = r.body != null && r.body.has("TripDetailsCMD") ? r.body.get("TripDetailsCMD").getAsString() : "";
        List<String> fields = List.of(packet.split("\\|"));
        JsonObject reply = new JsonObject();
        synchronized (trips) {
            for (Trip t : trips) {
                if (fields.contains(t.id) && fields.contains(t.type)) {
                    reply.addProperty("Status", true);
                    if (t.requestNo != null) {
                        reply.addProperty("RequestNo", t.requestNo);
                    }
                    if (t.completed || t.command == null) {
                        JsonObject details = new JsonObject();
                        details.addProperty("JobType", t.type);
                        t.details.forEach(details::addProperty);
                        reply.addProperty("Response", details.toString());
                    } else {
                        reply.addProperty("Response", t.command);
                    }
                    return reply;
                }
            }
        }
        reply.addProperty("Status", false);
        reply.addProperty("Response", "Trip not found");
        return reply;
    }
}
