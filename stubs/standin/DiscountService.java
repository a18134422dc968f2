package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the invoice-discounting API (the login reply's DiscBaseURL), served by a
 * BackendServer. A driver asks for an OTP (kept in sent, as the SMS would carry it) and trades it
 * for an access token that expires. Every call carries x-api-key and x-signature =
 * Base64(HMAC-SHA256(key, "salt|key|path?query")): the OTP calls with the client token and salt
 * that the backend's login reply handed out (Fleet.record), the others with the access token and
 * the salt it was issued under. It lists the driver's invoices not yet requested, makes offers on
 * discount requests, takes their acceptance, and answers the history and the ledger from them.
 */
public class DiscountService {

    /** An invoice that a corporate client owes the driver. */
    public static class Invoice {
        public final String uid, corporateName, corporateUid, vendorUid, invoiceDate;
        public final double amount;

        Invoice(String uid, String corporateName, String corporateUid, String vendorUid, String invoiceDate, double amount) {
            this.uid = uid;
            this.corporateName = corporateName;
            this.corporateUid = corporateUid;
            this.vendorUid = vendorUid;
            this.invoiceDate = invoiceDate;
            this.amount = amount;
        }
    }

    /** A discount request and the offer made on it. */
    public static class Offer {
        public final String code, driver, corporateUid, vendorUid, requestedAt, dueDate;
        public final List<String> invoices;
        public final double total, charge, taxes, fee, offered;
        public String status = "Offered";

        public Offer(String code, String driver, String corporateUid, String vendorUid, String requestedAt, String dueDate,
              List<String> invoices, double total, double charge, double taxes, double fee) {
            this.code = code;
            this.driver = driver;
            this.corporateUid = corporateUid;
            this.vendorUid = vendorUid;
            this.requestedAt = requestedAt;
            this.dueDate = dueDate;
            this.invoices = invoices;
            this.total = total;
            this.charge = charge;
            this.taxes = taxes;
            this.fee = fee;
            this.offered = total - charge - taxes - fee;
        }
    }

    private static class Token {
        final String driver, salt;
        final Instant expiry;

        Token(String driver, String salt, Instant expiry) {
            this.driver = driver;
            this.salt = salt;
            this.expiry = expiry;
        }
    }

    /** Seconds an OTP and an access token stay valid. */
    public int otpLifetime = 300;
    public int tokenLifetime = 3600;
    /** The offer's terms: charge and taxes on it as shares, a fixed fee, days until the due date. */
    public double chargeRate = 0.02, taxRate = 0.18, processingFee = 50;
    public int creditDays = 30;

    /** Each driver's invoices, by the driver's mobile number (the app's entityUid). */
    public final Map<String, List<Invoice>> invoices = new ConcurrentHashMap<>();
    public final List<Offer> offers = Collections.synchronizedList(new ArrayList<>());
    /** The last OTP sent to each driver. */
    public final Map<String, String> sent = new ConcurrentHashMap<>();
    private final Map<String, Instant> sentAt = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final BackendServer host;

    public DiscountService(BackendServer host) {
        this.host = host;
        host.handle("discounting/otp/send", this::sendOtp);
        host.handle("discounting/otp/verify", this::verifyOtp);
        host.handle("discounting/drivers/", this::discountable);
        host.handle("discounting/requests", this::request);
        host.handle("discounting/requests/accept/", this::accept);
        host.handle("discounting/history/", this::history);
        host.handle("discounting/ledger/", this::ledger);
    }

    public Invoice addInvoice(String mobile, String uid, String corporateName, String corporateUid, String vendorUid,
                              String invoiceDate, double amount) {
        Invoice invoice = new Invoice(uid, corporateName, corporateUid, vendorUid, invoiceDate, amount);
        invoices.computeIfAbsent(mobile, k -> Collections.synchronizedList(new ArrayList<>())).add(invoice);
        return invoice;
    }

    private static JsonObject reply(String code, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (error != null) {
            reply.addProperty("error", error);
        }
        return reply;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static String text(BackendServer.Request r, String key) {
        return r.body != null && r.body.has(key) ? r.body.get(key).getAsString() : "";
    }

    /** Whether x-signature signs the request's path and query with the key and salt. */
    private static boolean signed(BackendServer.Request r, String key, String salt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sum = mac.doFinal((salt + "|" + key + "|" + r.target).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sum).equals(r.headers.get("x-signature"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The login reply handed out to the shift whose client token is the request's x-api-key. */
    private JsonObject client(BackendServer.Request r) {
        String key = r.headers.getOrDefault("x-api-key", "");
        synchronized (host.fleet.shifts) {
            for (Fleet.Shift shift : host.fleet.shifts.values()) {
                JsonObject handed = host.fleet.record(shift, "");
                if (handed.get("DiscClientToken").getAsString().equals(key)
                        && shift.driver.mobile.equals(text(r, "entityUid"))) {
                    return handed;
                }
            }
        }
        return null;
    }

    /** Why an OTP call is refused, or null. */
    private String clientRefusal(BackendServer.Request r, JsonObject handed) {
        if (handed == null) {
            return "Unknown api key";
        }
        return signed(r, handed.get("DiscClientToken").getAsString(), handed.get("SaltKey").getAsString()) ? null : "Signature mismatch";
    }

    private Object sendOtp(BackendServer.Request r) {
        JsonObject handed = client(r);
        String refusal = clientRefusal(r, handed);
        if (refusal != null) {
            return reply("401", refusal);
        }
        String driver = text(r, "entityUid");
        sent.put(driver, String.format("%06d", random.nextInt(1000000)));
        sentAt.put(driver, Instant.now());
        return reply("Ok", null);
    }

    private Object verifyOtp(BackendServer.Request r) {
        JsonObject handed = client(r);
        String refusal = clientRefusal(r, handed);
        if (refusal != null) {
            return reply("401", refusal);
        }
        String driver = text(r, "entityUid");
        String code = sent.get(driver);
        if (code == null || Instant.now().isAfter(sentAt.get(driver).plusSeconds(otpLifetime))) {
            return reply("400", "OTP expired");
        }
        if (!code.equals(text(r, "otp"))) {
            return reply("400", "Invalid OTP");
        }
        sent.remove(driver);
        String token = UUID.randomUUID().toString();
        Instant expiry = Instant.now().plusSeconds(tokenLifetime);
        tokens.put(token, new Token(driver, handed.get("SaltKey").getAsString(), expiry));
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        data.addProperty("expiry", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
                .format(expiry.atZone(ZoneId.systemDefault())));
        JsonObject reply = reply("Ok", null);
        reply.add("data", data);
        return reply;
    }

    /** The access token of a call on the driver's data (any driver where null), or the refusal's reply. */
    private Object access(BackendServer.Request r, boolean signedCall, String driver) {
        String key = r.headers.getOrDefault("x-api-key", "");
        Token token = tokens.get(key);
        if (token == null) {
            return reply("401", "Invalid access token");
        }
        if (Instant.now().isAfter(token.expiry)) {
            return reply("401", "Access token expired");
        }
        if (signedCall && !signed(r, key, token.salt)) {
            return reply("401", "Signature mismatch");
        }
        return driver == null || token.driver.equals(driver) ? token : reply("403", "Access denied");
    }

    private boolean requested(String invoiceUid) {
        synchronized (offers) {
            return offers.stream().anyMatch(o -> o.invoices.contains(invoiceUid));
        }
    }

    /** GET drivers/{driver}/discountable?vendorUid=: the driver's invoices not yet requested. */
    private Object discountable(BackendServer.Request r) {
        String driver = r.endpoint.split("/")[2];
        Object access = access(r, true, driver);
        if (!(access instanceof Token)) {
            return access;
        }
        JsonArray data = new JsonArray();
        for (Invoice i : invoices.getOrDefault(driver, Collections.emptyList())) {
            if (i.vendorUid.equals(r.query.get("vendorUid")) && !requested(i.uid)) {
                JsonObject item = new JsonObject();
                item.addProperty("uid", i.uid);
                item.addProperty("corporate_name", i.corporateName);
                item.addProperty("corporate_uid", i.corporateUid);
                item.addProperty("vendor_uid", i.vendorUid);
                item.addProperty("invoice_date", i.invoiceDate);
                item.addProperty("amount_available_for_driver", i.amount);
                data.add(item);
            }
        }
        JsonObject reply = reply("Ok", null);
        reply.add("data", data);
        reply.addProperty("rowCount", data.size());
        reply.add("messages", new JsonArray());
        if (data.size() == 0) {
            reply.getAsJsonArray("messages").add("No invoices cleared for discounting");
        }
        return reply;
    }

    /** POST requests: an offer on the driver's free invoices of one corporate client. */
    private Object request(BackendServer.Request r) {
        String driver = text(r, "requested_by_entity_uid");
        Object access = access(r, true, driver);
        if (!(access instanceof Token)) {
            return access;
        }
        List<String> uids = new ArrayList<>();
        double total = 0;
        for (JsonElement e : r.body.getAsJsonArray("invoices")) {
            Invoice invoice = invoices.getOrDefault(driver, Collections.emptyList()).stream()
                    .filter(i -> i.uid.equals(e.getAsString())).findFirst().orElse(null);
            if (invoice == null || requested(invoice.uid) || !invoice.corporateUid.equals(text(r, "corporate_uid"))) {
                return reply("400", "Invoice " + e.getAsString() + " cannot be discounted");
            }
            uids.add(invoice.uid);
            total += invoice.amount;
        }
        if (uids.isEmpty()) {
            return reply("400", "No invoices");
        }
        double charge = total * chargeRate;
        Offer offer = new Offer(UUID.randomUUID().toString(), driver, text(r, "corporate_uid"), text(r, "vendor_uid"),
                text(r, "requested_at"), LocalDate.now().plusDays(creditDays) + "T00:00:00", uids, total, charge,
                charge * taxRate, processingFee);
        offers.add(offer);
        JsonObject data = new JsonObject();
        data.addProperty("code", offer.code);
        data.addProperty("status", offer.status);
        data.addProperty("data", String.valueOf(uids.size()));
        data.addProperty("due_date", offer.dueDate);
        data.addProperty("offered_amount", money(offer.offered));
        data.addProperty("discounting_charge", money(offer.charge));
        data.addProperty("taxes", money(offer.taxes));
        data.addProperty("processing_fee", offer.fee);
        JsonObject reply = reply("Ok", null);
        reply.add("data", data);
        return reply;
    }

    /** POST requests/accept/{code}: the driver takes the offer (the app does not sign this call). */
    private Object accept(BackendServer.Request r) {
        Object access = access(r, false, null);
        if (!(access instanceof Token)) {
            return access;
        }
        String code = r.endpoint.substring("discounting/requests/accept/".length());
        synchronized (offers) {
            for (Offer o : offers) {
                if (o.code.equals(code) && o.driver.equals(((Token) access).driver) && o.status.equals("Offered")) {
                    o.status = "Accepted";
                    return reply("Ok", null);
                }
            }
        }
        return reply("404", "No open offer " + code);
    }

    private List<Offer> offersOf(String driver) {
        synchronized (offers) {
            List<Offer> list = new ArrayList<>();
            offers.stream().filter(o -> o.driver.equals(driver)).forEach(list::add);
            return list;
        }
    }

    /** GET history/{driver}?vendorUid=: the driver's requests. */
    private Object history(BackendServer.Request r) {
        String driver = r.endpoint.split("/")[2];
        Object access = access(r, true, driver);
        if (!(access instanceof Token)) {
            return access;
        }
        JsonArray data = new JsonArray();
        for (Offer o : offersOf(driver)) {
            double disbursed = o.status.equals("Accepted") ? o.offered : 0;
            JsonObject item = new JsonObject();
            item.addProperty("requested_at", o.requestedAt);
            item.addProperty("due_date", o.dueDate);
            item.addProperty("status", o.status);
            JsonArray uids = new JsonArray();
            o.invoices.forEach(uids::add);
            item.add("invoices", uids);
            item.addProperty("offered_amount", money(o.offered));
            item.addProperty("disbursed_amount", money(disbursed));
            item.addProperty("discounting_charge", money(o.charge));
            item.addProperty("taxes", money(o.taxes));
            item.addProperty("processing_fee", o.fee);
            item.addProperty("outstanding_amount", Math.round(o.total - disbursed));
            data.add(item);
        }
        JsonObject reply = reply("Ok", null);
        reply.add("data", data);
        reply.addProperty("rowCount", data.size());
        return reply;
    }

    /** GET ledger/{driver}?vendorUid=&from=&to=: totals of the offers accepted on requests of those days. */
    private Object ledger(BackendServer.Request r) {
        String driver = r.endpoint.split("/")[2];
        Object access = access(r, true, driver);
        if (!(access instanceof Token)) {
            return access;
        }
        String from = r.query.getOrDefault("from", ""), to = r.query.getOrDefault("to", "");
        double discounted = 0, charges = 0, disbursed = 0;
        for (Offer o : offersOf(driver)) {
            String day = o.requestedAt.length() >= 10 ? o.requestedAt.substring(0, 10) : "";
            if (o.status.equals("Accepted") && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                discounted += o.total;
                charges += o.charge + o.taxes + o.fee;
                disbursed += o.offered;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalDiscountedAmount", money(discounted));
        data.addProperty("totalCharges", money(charges));
        data.addProperty("totalDisbursedAmount", money(disbursed));
        JsonObject reply = reply("Ok", null);
        reply.add("data", data);
        return reply;
    }
}
