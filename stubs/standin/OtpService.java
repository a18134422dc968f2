package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mobile-number OTP server, served by a BackendServer: it sends each number a
 * fresh code (kept in sent, as the SMS would carry it) and checks the code the app posts back.
 */
public class OtpService {

    /** Seconds an OTP stays valid. */
    public static final int LIFETIME = 120;

    /** The last code sent to each mobile number. */
    public final Map<String, String> sent = new ConcurrentHashMap<>();
    private final Map<String, Long> sentAt = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public OtpService(BackendServer host) {
        host.handle("api/GenerateOtp", this::generate);
        host.handle("api/VerifyOtp", this::verify);
    }

    private static JsonObject reply(boolean ok, String response, Integer expires) {
        JsonObject item = new JsonObject();
        item.addProperty("status", String.valueOf(ok));
        item.addProperty("Response", response);
        if (expires != null) {
            item.addProperty("OTPExpired", expires);
        }
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", "true");
        reply.add("data", data);
        return reply;
    }

    private Object generate(BackendServer.Request r) {
        String mobile = r.body == null || !r.body.has("MobileNo") ? "" : r.body.get("MobileNo").getAsString();
        if (!mobile.matches("\\d{10}")) {
            return reply(false, "Invalid mobile number", null);
        }
        String code = String.format("%04d", random.nextInt(10000));
        sent.put(mobile, code);
        sentAt.put(mobile, System.currentTimeMillis());
        return reply(true, "OTP sent to " + mobile, LIFETIME);
    }

    private Object verify(BackendServer.Request r) {
        String mobile = r.body == null || !r.body.has("MobileNo") ? "" : r.body.get("MobileNo").getAsString();
        String otp = r.body == null || !r.body.has("OTP") ? "" : r.body.get("OTP").getAsString();
        String code = sent.get(mobile);
        if (code == null || System.currentTimeMillis() - sentAt.get(mobile) > LIFETIME * 1000L) {
            return reply(false, "OTP Expired", null);
        }
        if (!code.equals(otp)) {
            return reply(false, "Invalid OTP", null);
        }
        sent.remove(mobile);
        return reply(true, "OTP verified", null);
    }
}
