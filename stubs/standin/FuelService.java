package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dispatch server's fuel endpoints, served by a BackendServer: the trips a driver
 * may claim fuel for, fuel requests (FuelStatus 0/1 pending, 2 approved, 3 rejected, 4 approved
 * with the pump's OTP validated, 5 filled), the pump OTP, the amount filled and the monthly fuel
 * earnings of the filled requests. Approval itself happens at the fleet office: a run sets it.
 */
public class FuelService {

    /** A trip whose fuel charges the driver has not yet claimed. */
    public static class Trip {
        public final int id;
        public final String driver, code, date;
        public final int charges;

        public Trip(int id, String driver, String code, String date, int charges) {
            this.id = id;
            this.driver = driver;
            this.code = code;
            this.date = date;
            this.charges = charges;
        }
    }

    /** One fuel request of a driver. */
    public static class FuelRequest {
        public final String id, driver;
        public final List<Integer> trips;
        public int status;
        public String statusMessage, requestedTime, indentNumber = "";
        public int amount, approvedAmount;
        /** Set when fuel is filled: amount, litres, day (dd-MM-yyyy). */
        public int filledAmount;
        public String litres, filledOn;

        public FuelRequest(String id, String driver, List<Integer> trips, int status, String statusMessage,
                           String requestedTime, int amount, int approvedAmount) {
            this.id = id;
            this.driver = driver;
            this.trips = trips;
            this.status = status;
            this.statusMessage = statusMessage;
            this.requestedTime = requestedTime;
            this.amount = amount;
            this.approvedAmount = approvedAmount;
        }
    }

    public final List<Trip> trips = Collections.synchronizedList(new ArrayList<>());
    public final List<FuelRequest> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> petrolBunks = Collections.synchronizedList(new ArrayList<>());
    /** The last pump OTP sent to each driver, and the request ids it was asked for. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, String> otpRequests = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;

    public FuelService(BackendServer host) {
        host.handle("GetNewFuelRequests", this::newRequestTrips);
        host.handle("GetFuelRequests", r -> fuelDetails(field(r, "DriverId"), "true", null));
        host.handle("SubmitNewFuelReq", this::submit);
        host.handle("OTPRequestForFuel", this::requestOtp);
        host.handle("ValidateFuelRequestOTP", this::validateOtp);
        host.handle("UpdateFuelAmount", this::updateAmount);
        host.handle("FuelEarningsList", this::earningsList);
        host.handle("FuelMonthlyEarnings", this::monthlyEarnings);
    }

    private static String field(BackendServer.Request r, String key) {
        return r.body != null && r.body.has(key) ? r.body.get(key).getAsString() : "";
    }

    private static JsonObject answer(boolean status, String response) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", status);
        reply.addProperty("Response", response);
        return reply;
    }

    private List<FuelRequest> of(String driver) {
        List<FuelRequest> mine = new ArrayList<>();
        synchronized (requests) {
            for (FuelRequest f : requests) {
                if (f.driver.equals(driver)) {
                    mine.add(f);
                }
            }
        }
        return mine;
    }

    private FuelRequest find(String driver, String id) {
        for (FuelRequest f : of(driver)) {
            if (f.id.equals(id.trim())) {
                return f;
            }
        }
        return null;
    }

    /** The driver's open requests as LstGetFuelResponse; the first entry carries the outcome. */
    private JsonObject fuelDetails(String driver, String status, JsonObject outcome) {
        JsonArray list = new JsonArray();
        String bunks = String.join("|", petrolBunks) + "|";
        for (FuelRequest f : of(driver)) {
            if (f.status > 4) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("Status", status);
            item.addProperty("PetrolBunkDetails", bunks);
            item.addProperty("FuelStatus", f.status);
            item.addProperty("RequestId", f.id);
            item.addProperty("StatusMessage", f.statusMessage);
            item.addProperty("RequestedTime", f.requestedTime);
            item.addProperty("FuelAmount", f.amount);
            item.addProperty("ApprovedFuelAmount", f.approvedAmount);
            item.addProperty("IndentNumber", f.indentNumber);
            list.add(item);
        }
        if (outcome != null) {
            if (list.size() == 0) {
                list.add(new JsonObject());
            }
            for (String key : outcome.keySet()) {
                list.get(0).getAsJsonObject().add(key, outcome.get(key));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("LstGetFuelResponse", list);
        reply.addProperty("Response", list.size() == 0 ? "No fuel requests" : "");
        return reply;
    }

    /** LstNewFuelResponse: the driver's trips not yet claimed. */
    private Object newRequestTrips(BackendServer.Request r) {
        JsonArray list = new JsonArray();
        synchronized (trips) {
            for (Trip t : trips) {
                if (t.driver.equals(field(r, "DriverId"))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("TRIPCODE", t.code);
                    item.addProperty("TRIPDATE", t.date);
                    item.addProperty("FUELCHARGES", String.valueOf(t.charges));
                    item.addProperty("ID", t.id);
                    list.add(item);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("LstNewFuelResponse", list);
        return reply;
    }

    /** One pending request for the comma-joined TripIds, if each is the driver's unclaimed trip. */
    private Object submit(BackendServer.Request r) {
        String driver = field(r, "DriverId");
        List<Trip> chosen = new ArrayList<>();
        for (String id : field(r, "TripIds").split(",")) {
            Trip trip = null;
            synchronized (trips) {
                for (Trip t : trips) {
                    if (t.driver.equals(driver) && String.valueOf(t.id).equals(id.trim())) {
                        trip = t;
                    }
                }
            }
            if (trip == null) {
                JsonObject reply = fuelDetails("", "false", answer(false, "Trip not available"));
                reply.addProperty("Response", "Trip " + id + " is not open for a fuel request");
                return reply;
            }
            chosen.add(trip);
        }
        List<Integer> ids = new ArrayList<>();
        int amount = 0;
        for (Trip t : chosen) {
            ids.add(t.id);
            amount += t.charges;
            trips.remove(t);
        }
        String time = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new Date());
        requests.add(new FuelRequest("FR" + (nextId++), driver, ids, 0, "Waiting for approval", time, amount, 0));
        JsonObject reply = fuelDetails(driver, "true", null);
        reply.addProperty("Response", "Fuel request submitted");
        return reply;
    }

    /** A pump OTP for the approved requests named in TripIds, at a known petrol bunk. */
    private Object requestOtp(BackendServer.Request r) {
        String driver = field(r, "DriverId");
        if (!petrolBunks.contains(field(r, "FuelStationName"))) {
            return answer(false, "Unknown petrol bunk");
        }
        for (String id : field(r, "TripIds").split(",")) {
            FuelRequest f = find(driver, id);
            if (f == null || (f.status != 2 && f.status != 4)) {
                return answer(false, "Request " + id.trim() + " is not approved");
            }
        }
        String code = String.format("%04d", random.nextInt(10000));
        otps.put(driver, code);
        otpRequests.put(driver, field(r, "TripIds"));
        return answer(true, "OTP sent to the petrol bunk");
    }

    /** Marks the requests the OTP was sent for as validated (4) when the OTP sent matches the pump's. */
    private Object validateOtp(BackendServer.Request r) {
        String driver = field(r, "DriverId");
        String ids = field(r, "RequestIds");
        if (!ids.equals(otpRequests.get(driver))) {
            return fuelDetails(driver, "false", fuelOutcome(false, "OTP not requested", "No OTP was sent for these requests"));
        }
        if (!field(r, "OTP").equals(otps.get(driver))) {
            return fuelDetails(driver, "false", fuelOutcome(false, "OTP", "Invalid Otp"));
        }
        otpRequests.remove(driver);
        int total = 0;
        for (String id : ids.split(",")) {
            FuelRequest f = find(driver, id);
            f.status = 4;
            f.statusMessage = "OTP validated";
            total += f.approvedAmount;
        }
        return fuelDetails(driver, "true", fuelOutcome(true, "Fill fuel", "Fill fuel up to " + total));
    }

    private static JsonObject fuelOutcome(boolean status, String header, String message) {
        JsonObject outcome = new JsonObject();
        outcome.addProperty("Status", status);
        outcome.addProperty("OTPHEADER", header);
        outcome.addProperty("OTPMESSAGE", message);
        return outcome;
    }

    /**
     * "$SUNFUELAMOUNT|uid|mobile|amount|litres|vehicle|ids joined by '~ '|device|$": fills the
     * validated requests named, up to their approved amount.
     */
    private Object updateAmount(BackendServer.Request r) {
        String packet = field(r, "Packet");
        if (!BackendServer.isPacket(packet)) {
            return answer(false, "Invalid packet");
        }
        String[] f = packet.substring(1, packet.length() - 2).split("\\|");
        if (f.length < 6 || !f[0].equals("SUNFUELAMOUNT")) {
            return answer(false, "Invalid packet");
        }
        String driver = f[2];
        List<FuelRequest> filled = new ArrayList<>();
        for (int i = 5; i < f.length; i++) {
            for (String id : f[i].split("~")) {
                FuelRequest req = find(driver, id);
                if (req != null && req.status == 4) {
                    filled.add(req);
                }
            }
        }
        int approved = 0;
        for (FuelRequest req : filled) {
            approved += req.approvedAmount;
        }
        float amount;
        try {
            amount = Float.parseFloat(f[3]);
        } catch (NumberFormatException e) {
            return answer(false, "Invalid amount");
        }
        if (filled.isEmpty()) {
            return answer(false, "No validated fuel request");
        }
        if (amount > approved) {
            return answer(false, "Amount above the approved " + approved);
        }
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        int left = Math.round(amount);
        for (FuelRequest req : filled) {
            req.filledAmount = Math.min(left, req.approvedAmount);
            left -= req.filledAmount;
            req.litres = f[4];
            req.filledOn = today;
            req.status = 5;
            req.statusMessage = "Filled";
        }
        return answer(true, "Fuel amount updated");
    }

    /** Filled requests of the driver by day: day -> [amount, trips]. */
    private Map<Date, int[]> filledByDay(String driver) {
        Map<Date, int[]> days = new TreeMap<>();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        for (FuelRequest req : of(driver)) {
            if (req.status == 5) {
                try {
                    int[] day = days.computeIfAbsent(format.parse(req.filledOn), d -> new int[2]);
                    day[0] += req.filledAmount;
                    day[1] += req.trips.size();
                } catch (Exception ignored) {
                }
            }
        }
        return days;
    }

    /** FuelEarnings: one row per month with fuel filled (MonthName, Month, Year, NoofTrips, Amount). */
    private Object earningsList(BackendServer.Request r) {
        Map<String, int[]> months = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (Map.Entry<Date, int[]> day : filledByDay(field(r, "DriverId")).entrySet()) {
            cal.setTime(day.getKey());
            int[] m = months.computeIfAbsent(String.format("%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1), k -> new int[2]);
            m[0] += day.getValue()[0];
            m[1] += day.getValue()[1];
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, int[]> m : months.entrySet()) {
            int year = Integer.parseInt(m.getKey().substring(0, 4)), month = Integer.parseInt(m.getKey().substring(4));
            cal.set(year, month - 1, 1);
            JsonObject item = answer(true, "");
            item.addProperty("MonthName", new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(cal.getTime()));
            item.addProperty("Month", month);
            item.addProperty("Year", year);
            item.addProperty("Amount", String.valueOf(m.getValue()[0]));
            item.addProperty("NoofTrips", String.valueOf(m.getValue()[1]));
            list.add(item);
        }
        if (list.size() == 0) {
            list.add(answer(false, "No fuel earnings"));
        }
        JsonObject reply = new JsonObject();
        reply.add("FuelEarnings", list);
        return reply;
    }

    /** MonthlyList: the days of Month/Year with fuel filled (Date, Amount, NoofTrips). */
    private Object monthlyEarnings(BackendServer.Request r) {
        JsonArray list = new JsonArray();
        Calendar cal = Calendar.getInstance();
        for (Map.Entry<Date, int[]> day : filledByDay(field(r, "DriverId")).entrySet()) {
            cal.setTime(day.getKey());
            if (String.valueOf(cal.get(Calendar.MONTH) + 1).equals(field(r, "Month"))
                    && String.valueOf(cal.get(Calendar.YEAR)).equals(field(r, "Year"))) {
                JsonObject item = answer(true, "");
                item.addProperty("Date", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(day.getKey()));
                item.addProperty("Amount", String.valueOf(day.getValue()[0]));
                item.addProperty("NoofTrips", String.valueOf(day.getValue()[1]));
                list.add(item);
            }
        }
        if (list.size() == 0) {
            list.add(answer(false, "No fuel earnings for the month"));
        }
        JsonObject reply = new JsonObject();
        reply.add("MonthlyList", list);
        return reply;
    }
}
