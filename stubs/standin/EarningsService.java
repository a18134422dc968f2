package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Stand-in for the backend's earnings endpoints, served by a BackendServer: month, day and trip
 * earnings summed from the trips a run gives it, the dues each day still owes, and the payments
 * of those dues (an order per payment request, settled by the payment gateway's reported result).
 */
public class EarningsService {

    /** A finished trip: what the driver earned and what of it is due to the fleet. */
    public static class Trip {
        public final String mobile, serviceType, tripNo;
        public final LocalDate date;
        public final BigDecimal amount, due;
        public final double km;
        public final int minutes;

        public Trip(String mobile, String serviceType, LocalDate date, String tripNo, String amount, String due, double km, int minutes) {
            this.mobile = mobile;
            this.serviceType = serviceType;
            this.date = date;
            this.tripNo = tripNo;
            this.amount = new BigDecimal(amount);
            this.due = new BigDecimal(due);
            this.km = km;
            this.minutes = minutes;
        }
    }

    /** A payment of dues: the days it covers and its state (PENDING, TXN_SUCCESS, TXN_FAILURE, CANCELLED). */
    public static class Payment {
        public final String orderId, mobile;
        public final List<LocalDate> days;
        public final BigDecimal amount;
        public String status = "PENDING";

        Payment(String orderId, String mobile, List<LocalDate> days, BigDecimal amount) {
            this.orderId = orderId;
            this.mobile = mobile;
            this.days = days;
            this.amount = amount;
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public final List<Trip> trips = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Payment> payments = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The payment gateway merchant the orders are made out for. */
    public String merchantId = "DRIVEPAY", merchantKey = "drive-pay-key";
    private final BackendServer host;
    private final AtomicInteger orders = new AtomicInteger(5000);

    public EarningsService(BackendServer host) {
        this.host = host;
        host.handle("EarningsList", r -> months(r, "data"));
        host.handle("DriverEarningsList", r -> months(r, "earnList"));
        host.handle("DriverMonthWiseEarnings", this::monthDays);
        host.handle("DriverDayWiseEarnings", r -> dayTrips(r, "DayWiseEarnings"));
        host.handle("MonthWiseEarnings", this::monthDues);
        host.handle("DayWiseEarnings", r -> dayTrips(r, "data"));
        host.handle("RequestPayment", this::requestPayment);
        host.handle("UpdateTransactionDetails", this::transactionResult);
        host.handle("UpdateTransactionMaster", this::transactionCancelled);
    }

    public Trip addTrip(String mobile, String serviceType, LocalDate date, String tripNo, String amount, String due, double km, int minutes) {
        Trip trip = new Trip(mobile, serviceType, date, tripNo, amount, due, km, minutes);
        trips.add(trip);
        return trip;
    }

    /** The fields of the request's "cmd" packet after the driver's mobile number, mobile first. */
    private List<String> afterMobile(BackendServer.Request r) {
        String cmd = r.body != null && r.body.has("cmd") ? r.body.get("cmd").getAsString() : "";
        List<String> f = List.of(cmd.split("\\|"));
        for (int i = 0; i < f.size(); i++) {
            if (host.fleet.drivers.containsKey(f.get(i))) {
                return f.subList(i, f.size());
            }
        }
        return Collections.emptyList();
    }

    private List<Trip> tripsWhere(Predicate<Trip> which) {
        List<Trip> found = new ArrayList<>();
        synchronized (trips) {
            for (Trip t : trips) {
                if (which.test(t)) {
                    found.add(t);
                }
            }
        }
        found.sort((a, b) -> a.date.compareTo(b.date));
        return found;
    }

    private boolean paid(String mobile, LocalDate day) {
        synchronized (payments) {
            return payments.values().stream().anyMatch(p -> p.mobile.equals(mobile) && p.status.equals("TXN_SUCCESS") && p.days.contains(day));
        }
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    private static JsonObject empty(String key, String why) {
        JsonObject item = new JsonObject();
        item.addProperty("Status", false);
        item.addProperty("Response", why);
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject reply = new JsonObject();
        reply.add(key, list);
        reply.addProperty("Response", why);
        return reply;
    }

    /** One row per month and service type of the driver's trips, newest month first. */
    private Object months(BackendServer.Request r, String key) {
        List<String> f = afterMobile(r);
        if (f.isEmpty()) {
            return empty(key, "Driver not registered");
        }
        Map<String, List<Trip>> groups = new TreeMap<>(Collections.reverseOrder());
        for (Trip t : tripsWhere(t -> t.mobile.equals(f.get(0)))) {
            groups.computeIfAbsent(String.format("%04d%02d|%s", t.date.getYear(), t.date.getMonthValue(), t.serviceType), k -> new ArrayList<>()).add(t);
        }
        if (groups.isEmpty()) {
            return empty(key, "No earnings");
        }
        JsonArray list = new JsonArray();
        for (List<Trip> group : groups.values()) {
            Trip first = group.get(0);
            JsonObject row = new JsonObject();
            row.addProperty("Status", true);
            row.addProperty("ServiceType", first.serviceType);
            row.addProperty("MonthName", first.date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            row.addProperty("TotalAmount", money(group.stream().map(t -> t.amount).reduce(BigDecimal.ZERO, BigDecimal::add)));
            row.addProperty("NoofTrips", String.valueOf(group.size()));
            row.addProperty("Month", first.date.getMonthValue());
            row.addProperty("Year", first.date.getYear());
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add(key, list);
        return reply;
    }

    /** The trips of the packet's month (fields month|year|service type after the mobile), by day. */
    private Map<LocalDate, List<Trip>> daysOfMonth(List<String> f) {
        Map<LocalDate, List<Trip>> days = new TreeMap<>();
        try {
            int month = Integer.parseInt(f.get(1)), year = Integer.parseInt(f.get(2));
            String serviceType = f.get(3);
            for (Trip t : tripsWhere(t -> t.mobile.equals(f.get(0)) && t.serviceType.equals(serviceType)
                    && t.date.getMonthValue() == month && t.date.getYear() == year)) {
                days.computeIfAbsent(t.date, k -> new ArrayList<>()).add(t);
            }
        } catch (RuntimeException e) {
            days.clear();
        }
        return days;
    }

    private Object monthDays(BackendServer.Request r) {
        Map<LocalDate, List<Trip>> days = daysOfMonth(afterMobile(r));
        if (days.isEmpty()) {
            return empty("Monthlyearns", "No earnings for the month");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<LocalDate, List<Trip>> day : days.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("Status", true);
            row.addProperty("Date", DAY.format(day.getKey()));
            row.addProperty("Amount", money(day.getValue().stream().map(t -> t.amount).reduce(BigDecimal.ZERO, BigDecimal::add)));
            row.addProperty("NoofTrips", String.valueOf(day.getValue().size()));
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("Monthlyearns", list);
        return reply;
    }

    private Object monthDues(BackendServer.Request r) {
        List<String> f = afterMobile(r);
        Map<LocalDate, List<Trip>> days = daysOfMonth(f);
        JsonArray list = new JsonArray();
        for (Map.Entry<LocalDate, List<Trip>> day : days.entrySet()) {
            boolean paid = paid(f.get(0), day.getKey());
            JsonObject row = new JsonObject();
            row.addProperty("Date", DAY.format(day.getKey()));
            row.addProperty("Amount", money(day.getValue().stream().map(t -> t.amount).reduce(BigDecimal.ZERO, BigDecimal::add)));
            row.addProperty("DueAmount", money(day.getValue().stream().map(t -> t.due).reduce(BigDecimal.ZERO, BigDecimal::add)));
            row.addProperty("NoofTrips", String.valueOf(day.getValue().size()));
            row.addProperty("AmountTextColor", paid ? "#2E7D32" : "#C62828");
            row.addProperty("PaymentResponse", paid ? "Paid" : "Due");
            row.addProperty("PaymentStatus", paid ? 1 : 0);
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        return reply;
    }

    /** The trips of the packet's day (fields date|service type after the mobile). */
    private Object dayTrips(BackendServer.Request r, String key) {
        List<String> f = afterMobile(r);
        List<Trip> found = f.size() < 3 ? Collections.emptyList()
                : tripsWhere(t -> t.mobile.equals(f.get(0)) && DAY.format(t.date).equals(f.get(1)) && t.serviceType.equals(f.get(2)));
        if (found.isEmpty()) {
            return empty(key, "No trips on the day");
        }
        JsonArray list = new JsonArray();
        for (Trip t : found) {
            JsonObject row = new JsonObject();
            row.addProperty("Status", true);
            row.addProperty("TripNo", t.tripNo);
            row.addProperty("Amount", money(t.amount));
            row.addProperty("Distance", t.km + " km");
            row.addProperty("Duration", t.minutes + " min");
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add(key, list);
        return reply;
    }

    private static String field(BackendServer.Request r, String key) {
        return r.body != null && r.body.has(key) && !r.body.get(key).isJsonNull() ? r.body.get(key).getAsString() : "";
    }

    private static JsonObject answer(boolean ok, String response) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", ok);
        reply.addProperty("Response", response);
        return reply;
    }

    /** An order for the dues of the listed days, when the amount is what those days still owe. */
    private Object requestPayment(BackendServer.Request r) {
        String mobile = field(r, "DriverId");
        List<LocalDate> days = new ArrayList<>();
        BigDecimal owed = BigDecimal.ZERO;
        try {
            for (String d : field(r, "TransactionData").split(",")) {
                LocalDate day = LocalDate.parse(d, DAY);
                List<Trip> ofDay = tripsWhere(t -> t.mobile.equals(mobile) && t.date.equals(day));
                if (ofDay.isEmpty() || paid(mobile, day) || days.contains(day)) {
                    return answer(false, "Nothing due on " + d);
                }
                days.add(day);
                owed = owed.add(ofDay.stream().map(t -> t.due).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            if (owed.compareTo(new BigDecimal(field(r, "TransactionAmount"))) != 0) {
                return answer(false, "Amount does not match the dues");
            }
        } catch (RuntimeException e) {
            return answer(false, "Invalid payment request");
        }
        Payment payment = new Payment("ORD" + orders.incrementAndGet(), mobile, days, owed);
        payments.put(payment.orderId, payment);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("MID", merchantId);
        params.put("ORDER_ID", payment.orderId);
        params.put("CUST_ID", mobile);
        params.put("CHANNEL_ID", "WAP");
        params.put("INDUSTRY_TYPE_ID", "Retail");
        params.put("WEBSITE", "DEFAULT");
        params.put("TXN_AMOUNT", money(owed));
        params.put("THEME", "merchant");
        params.put("EMAIL", "");
        params.put("MOBILE_NO", mobile);
        params.put("CALLBACK_URL", host.url() + "paymentcallback?ORDER_ID=" + payment.orderId);
        JsonObject reply = answer(true, "Order created");
        params.forEach(reply::addProperty);
        reply.addProperty("CHECKSUMHASH", checksum(params));
        reply.addProperty("Id", payment.orderId);
        return reply;
    }

    /** SHA-256 of the parameters joined by '|' and the merchant key, in hex. */
    private String checksum(Map<String, String> params) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((String.join("|", params.values()) + "|" + merchantKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The gateway's result for an order: a TXN_SUCCESS for the order's amount settles its days. */
    private Object transactionResult(BackendServer.Request r) {
        Payment payment = payments.get(field(r, "TransactionId"));
        if (payment == null || !payment.status.equals("PENDING")) {
            return answer(false, "Unknown transaction");
        }
        boolean success = field(r, "STATUS").equals("TXN_SUCCESS") && payment.orderId.equals(field(r, "ORDERID"))
                && payment.amount.compareTo(new BigDecimal(field(r, "TXNAMOUNT").isEmpty() ? "0" : field(r, "TXNAMOUNT"))) == 0;
        payment.status = success ? "TXN_SUCCESS" : "TXN_FAILURE";
        return answer(success, success ? "Payment received" : "Payment failed");
    }

    private Object transactionCancelled(BackendServer.Request r) {
        Payment payment = payments.get(field(r, "TransactionId"));
        if (payment == null || !payment.status.equals("PENDING")) {
            return answer(false, "Unknown transaction");
        }
        payment.status = "CANCELLED";
        return answer(true, "Payment cancelled");
    }
}
