package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Random;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dispatch backend's street-job and EMS trip endpoints, served by a BackendServer:
 * StreetJobCustomerOtp (the customer's OTP, sent and kept), StreetJobCustomerDetails, StreetJobTripend (the fare of a street job from the tariff of the
 * category it was started with, in its SUNSTTRIPSTART packet) and PlannedTripStartDetails (the
 * start details of the planned EMS trips a run gives it).
 */
public class StreetEmsService {

    /** The start details of a planned EMS trip, as PlannedTripStartDetails answers them. */
    public static class PlannedTrip {
        public boolean loginOtp, logoutOtp, signature, toll, geofence, showReachedLocation, feedback;
        public String geofenceDetails = "", feedbackList = "", reachedLocationDuration = "0";
        /** Whether the trip can still be started; a closed trip is refused with this reason. */
        public String closedReason;
    }

    /** Fare per km of each street-job category. */
    public final Map<String, Double> ratePerKm = new ConcurrentHashMap<>();
    /** The OTP sent to each customer, by mobile number. */
    public final Map<String, String> sentOtps = new ConcurrentHashMap<>();
    /** The customer mobile number the driver entered, by street job number. */
    public final Map<String, String> customers = new ConcurrentHashMap<>();
    /** How each ended street job was paid (Wallet or Cash), by job number. */
    public final Map<String, String> payments = new ConcurrentHashMap<>();
    /** The planned EMS trips of the run, by trip code. */
    public final Map<String, PlannedTrip> plannedTrips = new ConcurrentHashMap<>();
    private final BackendServer host;
    private final Random random = new Random();

    public StreetEmsService(BackendServer host) {
        this.host = host;
        host.handle("StreetJobCustomerOtp", this::customerOtp);
        host.handle("StreetJobCustomerDetails", this::customerDetails);
        host.handle("StreetJobTripend", this::tripEnd);
        host.handle("PlannedTripStartDetails", this::plannedTripStart);
        host.handle("UpdatePaymentStatus", this::payment);
    }

    /** "$SUNPAYMENTSTATUS|uid|jobNo|mode|...|$": records how a street job that was started was paid. */
    private Object payment(BackendServer.Request r) {
        String[] f = field(r, "cmd").split("\\|");
        if (f.length < 4 || !f[0].equals("$SUNPAYMENTSTATUS") || startOf(f[2]) == null) {
            return reply(false, "Job not found");
        }
        payments.put(f[2], f[3]);
        return reply(true, "Payment received: " + f[3]);
    }

    private static String field(BackendServer.Request r, String key) {
        return r.body != null && r.body.has(key) ? r.body.get(key).getAsString() : "";
    }

    private static JsonObject reply(boolean ok, String response) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", ok);
        reply.addProperty("Response", response);
        return reply;
    }

    /** The fields of the SUNSTTRIPSTART packet that opened the job: job number, then category... */
    private String[] startOf(String jobNo) {
        synchronized (host.packets) {
            for (String packet : host.packetsAt("GeneralService")) {
                String[] f = packet.split("\\|");
                if (f[0].equals("$SUNSTTRIPSTART") && f.length > 3 && f[2].equals(jobNo)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** {Customerno}: a new four-digit OTP is sent to the customer (kept in sentOtps) and answered as Otp. */
    private Object customerOtp(BackendServer.Request r) {
        String mobile = field(r, "Customerno");
        if (mobile.isEmpty()) {
            return reply(false, "Customer number missing");
        }
        String otp = String.format(Locale.ENGLISH, "%04d", random.nextInt(10000));
        sentOtps.put(mobile, otp);
        JsonObject reply = reply(true, "OTP sent to " + mobile);
        reply.addProperty("Otp", otp);
        return reply;
    }

    private Object customerDetails(BackendServer.Request r) {
        if (startOf(field(r, "Jobno")) == null) {
            return reply(false, "Job not found");
        }
        customers.put(field(r, "Jobno"), field(r, "Customerno"));
        return reply(true, "Customer details updated");
    }

    /**
     * "$SUNSTTRIPEND|uid|job|pickupTime|pickLat|pickLon|...|distance(13)|...|e1|e2|e3|status|device|$":
     * the fare is the road distance at the category's rate plus the three extras.
     */
    private Object tripEnd(BackendServer.Request r) {
        String[] f = field(r, "cmd").split("\\|");
        if (f.length < 20 || !f[0].equals("$SUNSTTRIPEND")) {
            return reply(false, "Invalid trip end");
        }
        String[] start = startOf(f[2]);
        if (start == null) {
            return reply(false, "Job not found");
        }
        Double rate = ratePerKm.get(start[3]);
        if (rate == null) {
            return reply(false, "No tariff for " + start[3]);
        }
        double km = Double.parseDouble(f[13]);
        double fare = km * rate;
        for (int i = f.length - 6; i < f.length - 3; i++) {
            fare += Double.parseDouble(f[i]);
        }
        JsonObject reply = reply(true, "Trip ended");
        reply.addProperty("TotalKm", String.format(Locale.ENGLISH, "%.2f", km));
        reply.addProperty("TripFare", String.format(Locale.ENGLISH, "Rs. %.2f", fare));
        return reply;
    }

    /** "$SUNEMSTRIPSTART|uid|mobile|tripCode|...|$": the planned trip's start details in data[0]. */
    private Object plannedTripStart(BackendServer.Request r) {
        String[] f = field(r, "PlannedTripStartCMD").split("\\|");
        PlannedTrip trip = f.length > 3 ? plannedTrips.get(f[3]) : null;
        JsonObject item = new JsonObject();
        if (trip == null || trip.closedReason != null) {
            item.addProperty("Status", false);
            item.addProperty("Response", trip == null ? "Trip not found" : trip.closedReason);
        } else {
            item.addProperty("Status", true);
            item.addProperty("LoginOtpStatus", trip.loginOtp);
            item.addProperty("LogoutOtpStatus", trip.logoutOtp);
            item.addProperty("SignatureStatus", trip.signature);
            item.addProperty("TollStatus", trip.toll);
            item.addProperty("GeofenceDetails", trip.geofenceDetails);
            item.addProperty("GeofenceStatus", trip.geofence);
            item.addProperty("ShowReachedLocation", trip.showReachedLocation);
            item.addProperty("EmpFeedbackRequired", trip.feedback);
            item.addProperty("FeedBackList", trip.feedbackList);
            item.addProperty("ReachedLocationDuration", trip.reachedLocationDuration);
            item.addProperty("Response", "Trip started");
        }
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }
}
