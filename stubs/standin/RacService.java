package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dispatch backend's RAC (chauffeur) trip endpoints, served by a BackendServer:
 * the job status updates (pickup reached, finished), cancel, breakdown alerts, the rider chat, the
 * stopover list, the trip's end with its fare, the payment check and the customer rating. It
 * answers from the rides a run gives it and keeps what the app tells it about each one.
 */
public class RacService {

    /** One RAC booking: what the job command carries, the tariff, and what the run did with it. */
    public static class Ride {
        public final String jobNo;
        public String tripType = "Local", customer = "Customer", pickupTime = "2026-12-12 10:00:00";
        public String pickup = "Pickup", drop = "Drop", pickupLatLon = "0,0", dropLatLon = "0,0", mobile = "9000000000";
        /** Billing type: "1" is paid in advance. */
        public String billingType = "0";
        /** The A-to-B (meter), B-to-C and C-to-D types: Manual, Auto, Fixed or Google. */
        public String meterType = "Auto", btocType = "Auto", ctodType = "Auto";
        public int jobType = 3;
        public String otp = "";
        public boolean cancelAllowed = true, ratingAsked = true;
        /** Whether the driver is asked to confirm the rider paid before finishing. */
        public boolean paymentConfirmation;
        /** Whether the dispatcher closed the booking: the next job status is answered with a force close. */
        public boolean forceClosed;
        public String requestNo, chatUrl;
        public final List<BackendServer.Place> stopovers = Collections.synchronizedList(new ArrayList<>());
        /** Tariff: base fare, per km, tax percent (split into SGST and CGST); what the rider paid online. */
        public double baseFare = 100, perKm = 10, taxPercent = 5, paidOnline = 0;
        /** The reasons a low rating offers; null: the trip-end reply carries none. */
        public String lowRatingReasons = "Late|Rude|Unclean car";

        /** What the app reported: last job status, cancel reason, fare, rating. */
        public volatile String status, cancelReason, rating, ratingReason;
        public volatile double km, total;

        public Ride(String jobNo) {
            this.jobNo = jobNo;
        }

        /** The RAC job command the server pushes for this ride. */
        public String command() {
            return String.join("|", "$SUNRACTRIP", jobNo, tripType, customer, pickupTime, pickup, drop, pickupLatLon,
                    dropLatLon, mobile, "NA", billingType, "0,0", meterType, "0", btocType, "0", ctodType, "0", "NA",
                    String.valueOf(jobType), otp, String.valueOf(cancelAllowed), String.valueOf(ratingAsked), String.valueOf(paymentConfirmation), "$");
        }
    }

    public final Map<String, Ride> rides = new ConcurrentHashMap<>();
    /** The alert (breakdown) packets received. */
    public final List<String> alerts = Collections.synchronizedList(new ArrayList<>());

    public RacService(BackendServer host) {
        host.handle("UpdateJobStatusV2", this::jobStatus);
        host.handle("CancelJob", this::cancel);
        host.handle("Alerts", this::alert);
        host.handle("ChatDriverRequest", this::chat);
        host.handle("GetStopovers", this::stopovers);
        host.handle("RACTripEnd", this::tripEnd);
        host.handle("getTripPaymentDetails", this::payment);
        host.handle("CustomerRating", this::rate);
    }

    public Ride add(String jobNo) {
        Ride ride = new Ride(jobNo);
        rides.put(jobNo, ride);
        return ride;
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

    /** An open (not cancelled, not finished) ride named by a field of the packet. */
    private Ride openRide(String[] fields, int at) {
        Ride ride = fields.length > at ? rides.get(fields[at]) : null;
        return ride == null || ride.cancelReason != null || "10".equals(ride.status) ? null : ride;
    }

    /** "$SUNTRIPSTART|uid|jobtype|job|5|..." (pickup) or "$SUNJOBSTATUS|uid|jobtype|job|10|..." (finished). */
    private Object jobStatus(BackendServer.Request r) {
        String[] f = field(r, "JobStatusCMD").split("\\|");
        Ride ride = openRide(f, 3);
        JsonObject reply = reply(ride != null, ride == null ? "Trip not found" : ride.forceClosed ? "Trip closed by the dispatcher" : "Job status updated");
        reply.addProperty("ForceCloseStatus", ride != null && ride.forceClosed);
        if (ride != null) {
            ride.status = f[4];
            reply.addProperty("ChatIconShow", ride.chatUrl != null);
            if (ride.requestNo != null) {
                reply.addProperty("RequestNo", ride.requestNo);
            }
        }
        return reply;
    }

    /** "$SUNCANCELJOB|uid|job|reason|...". */
    private Object cancel(BackendServer.Request r) {
        String[] f = field(r, "CancleJobCMD").split("\\|");
        Ride ride = openRide(f, 2);
        if (ride == null || !ride.cancelAllowed) {
            return reply(false, "This trip can not be cancelled");
        }
        ride.cancelReason = f[3];
        return reply(true, "Trip " + ride.jobNo + " cancelled");
    }

    private Object alert(BackendServer.Request r) {
        String packet = field(r, "AlertCMD");
        boolean ok = BackendServer.isPacket(packet);
        if (ok) {
            alerts.add(packet);
        }
        return reply(ok, "Alert received");
    }

    private Object chat(BackendServer.Request r) {
        Ride ride = rides.get(field(r, "Jobno"));
        JsonObject reply = new JsonObject();
        boolean ok = ride != null && ride.chatUrl != null;
        reply.addProperty("status", String.valueOf(ok));
        reply.addProperty("response", ok ? "success" : "failed");
        if (ok) {
            reply.addProperty("chatUrl", ride.chatUrl);
        } else {
            reply.addProperty("responseText", "Chat is not available for this trip");
        }
        return reply;
    }

    private Object stopovers(BackendServer.Request r) {
        String requestNo = r.query.getOrDefault("RequestNo", "");
        JsonObject reply = new JsonObject();
        JsonArray stops = new JsonArray();
        for (Ride ride : rides.values()) {
            if (requestNo.equals(ride.requestNo)) {
                synchronized (ride.stopovers) {
                    for (BackendServer.Place p : ride.stopovers) {
                        JsonObject stop = new JsonObject();
                        stop.addProperty("address", p.address);
                        stop.addProperty("latitude", p.latitude);
                        stop.addProperty("longitude", p.longitude);
                        stops.add(stop);
                    }
                }
            }
        }
        reply.addProperty("bookingreferenceid", requestNo);
        reply.addProperty("message", stops.size() > 0 ? "Stopovers" : "No stopovers");
        reply.add("stopovers", stops);
        return reply;
    }

    private static String money(double value) {
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /** {JobNo, TripEndCMD "...|pickup lat,lon|drop lat,lon|pickup km|drop km|pickup time|drop time|$"}: the fare. */
    private Object tripEnd(BackendServer.Request r) {
        Ride ride = openRide(new String[]{field(r, "JobNo")}, 0);
        String[] f = field(r, "TripEndCMD").split("\\|");
        if (ride == null || f.length < 8) {
            return reply(false, "Trip not found");
        }
        int n = f.length;
        String[] from = f[n - 7].split(","), to = f[n - 6].split(",");
        double km = Double.parseDouble(f[n - 4]) - Double.parseDouble(f[n - 5]);
        if (km <= 0) {
            km = BackendServer.metres(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                    Double.parseDouble(to[0]), Double.parseDouble(to[1])) / 1000;
        }
        long minutes = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            minutes = (df.parse(f[n - 2]).getTime() - df.parse(f[n - 3]).getTime()) / 60000;
        } catch (Exception ignored) {
        }
        double fare = ride.baseFare + km * ride.perKm;
        double halfTax = fare * ride.taxPercent / 200;
        ride.km = km;
        ride.total = fare + 2 * halfTax;
        JsonObject reply = reply(true, String.join("|", "RAC", ride.jobNo, "Trip ended", money(km), minutes + " mins",
                "", "", "", "", "", money(fare), money(halfTax), money(halfTax), money(0)));
        if (ride.lowRatingReasons != null) {
            reply.addProperty("LowRatingReasons", ride.lowRatingReasons);
        }
        reply.addProperty("Message", "Collect the amount due from " + ride.customer);
        reply.addProperty("Totalfare", money(ride.total));
        reply.addProperty("OnlinePayment", money(ride.paidOnline));
        reply.addProperty("CashPayment", money(ride.total - ride.paidOnline));
        reply.addProperty("ExtraFare", money(0));
        reply.addProperty("NightCharges", money(0));
        reply.addProperty("TripStartTime", f[n - 3]);
        reply.addProperty("TripEndTime", f[n - 2]);
        reply.addProperty("AmountToBePaid", money(ride.total - ride.paidOnline));
        return reply;
    }

    /** The ride's fare and what is still to collect (nothing was paid online unless the run says so). */
    private Object payment(BackendServer.Request r) {
        Ride ride = rides.get(field(r, "JobNo"));
        if (ride == null) {
            return reply(false, "Trip not found");
        }
        JsonObject details = new JsonObject();
        details.addProperty("totalFare", money(ride.total));
        details.addProperty("onlinePayment", money(ride.paidOnline));
        details.addProperty("amountToBeCollected", money(ride.total - ride.paidOnline));
        details.addProperty("Message", ride.paidOnline >= ride.total ? "Paid online" : "Collect the fare in cash");
        JsonObject reply = reply(true, "Payment details");
        reply.add("paymentDetails", details);
        return reply;
    }

    private Object rate(BackendServer.Request r) {
        Ride ride = rides.get(field(r, "BookingId"));
        if (ride == null || !"10".equals(ride.status)) {
            return reply(false, "Trip not finished");
        }
        ride.rating = field(r, "Rating");
        ride.ratingReason = field(r, "ReasonForLowRating");
        return reply(true, "Thank you for rating the rider");
    }
}
