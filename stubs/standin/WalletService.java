package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the MobiKwik wallet server, served by a BackendServer: it checks each request's
 * checksum (lowercase hex HMAC-SHA256 of the signed fields, each in single quotes, keyed with the
 * merchant secret), keeps the wallets by mobile number, sends OTPs (kept in sent, as the SMS
 * would carry them), issues and regenerates tokens, creates wallets and answers balances.
 * Anything it cannot verify is answered not successful.
 */
public class WalletService {

    /** A wallet and its balance. */
    public static class Wallet {
        public final String mobile;
        public long balance;

        Wallet(String mobile) {
            this.mobile = mobile;
        }
    }

    /** Wallets by mobile number. */
    public final Map<String, Wallet> wallets = new ConcurrentHashMap<>();
    /** The last OTP sent to each mobile number. */
    public final Map<String, String> sent = new ConcurrentHashMap<>();
    /** The mobile number each live token belongs to. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final String secret, regenerateSecret;
    private final SecureRandom random = new SecureRandom();

    public WalletService(BackendServer host, String secret, String regenerateSecret) {
        this.secret = secret;
        this.regenerateSecret = regenerateSecret;
        host.handle("querywallet", this::existingUser);
        host.handle("otpgenerate", this::otp);
        host.handle("tokengenerate", this::token);
        host.handle("tokenregenerate", this::regenerate);
        host.handle("createwalletuser", this::createWallet);
        host.handle("userbalance", this::balance);
    }

    private static JsonObject reply(boolean ok, String code, String description, String token, String balance) {
        JsonObject response = new JsonObject();
        response.addProperty("status", ok ? "SUCCESS" : "FAILURE");
        response.addProperty("statuscode", code);
        response.addProperty("statusdescription", description);
        response.addProperty("token", token);
        response.addProperty("balanceamount", balance);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply;
    }

    private static JsonObject refusal(String description) {
        return reply(false, "199", description, "", "");
    }

    /** True when the request carries the message code and the checksum of its fields in this order. */
    private static boolean signed(BackendServer.Request r, String msgCode, String key, String... names) {
        if (!msgCode.equals(r.query.get("msgcode"))) {
            return false;
        }
        StringBuilder fields = new StringBuilder();
        for (String name : names) {
            String value = r.query.get(name);
            if (value != null && !value.isEmpty()) {
                fields.append('\'').append(value).append('\'');
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(fields.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(r.query.get("checksum"));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean ownsToken(BackendServer.Request r) {
        String cell = r.query.get("cell");
        return cell != null && cell.equals(tokens.get(r.query.getOrDefault("token", "")));
    }

    private String newToken(String cell) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), cell);
        return token.toString();
    }

    private Object existingUser(BackendServer.Request r) {
        if (!"existingusercheck".equals(r.query.get("action"))
                || !signed(r, "500", secret, "action", "cell", "merchantname", "mid", "msgcode")) {
            return refusal("Checksum mismatch");
        }
        if (!wallets.containsKey(r.query.get("cell"))) {
            return reply(false, "159", "No Wallet Account is associated with specified cell", "", "");
        }
        return reply(true, "0", "Wallet account exists", "", "");
    }

    private Object otp(BackendServer.Request r) {
        if (!signed(r, "504", secret, "amount", "cell", "merchantname", "mid", "msgcode", "tokentype")) {
            return refusal("Checksum mismatch");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        sent.put(r.query.get("cell"), code);
        return reply(true, "0", "OTP sent to " + r.query.get("cell"), "", "");
    }

    private Object token(BackendServer.Request r) {
        if (!signed(r, "507", secret, "amount", "cell", "merchantname", "mid", "msgcode", "otp", "tokentype")) {
            return refusal("Checksum mismatch");
        }
        String cell = r.query.get("cell");
        String code = sent.get(cell);
        if (code == null || !code.equals(r.query.get("otp"))) {
            return reply(false, "164", "Invalid OTP", "", "");
        }
        sent.remove(cell);
        return reply(true, "0", "Token generated", newToken(cell), "");
    }

    private Object regenerate(BackendServer.Request r) {
        if (!signed(r, "507", regenerateSecret, "cell", "merchantname", "mid", "msgcode", "token", "tokentype")) {
            return refusal("Checksum mismatch");
        }
        if (!ownsToken(r)) {
            return reply(false, "155", "Invalid token", "", "");
        }
        tokens.remove(r.query.get("token"));
        return reply(true, "0", "Token regenerated", newToken(r.query.get("cell")), "");
    }

    private Object createWallet(BackendServer.Request r) {
        if (!signed(r, "502", secret, "cell", "merchantname", "mid", "msgcode", "token")) {
            return refusal("Checksum mismatch");
        }
        if (!ownsToken(r)) {
            return reply(false, "155", "Invalid token", "", "");
        }
        String cell = r.query.get("cell");
        if (wallets.putIfAbsent(cell, new Wallet(cell)) != null) {
            return reply(false, "160", "Wallet already exists for " + cell, "", "");
        }
        return reply(true, "0", "Wallet created for " + cell, "", "0");
    }

    private Object balance(BackendServer.Request r) {
        if (!signed(r, "501", secret, "cell", "merchantname", "mid", "msgcode", "token")) {
            return refusal("Checksum mismatch");
        }
        Wallet wallet = wallets.get(r.query.get("cell"));
        if (wallet == null || !ownsToken(r)) {
            return reply(false, "155", "Invalid token", "", "");
        }
        return reply(true, "0", "Balance", "", String.valueOf(wallet.balance));
    }
}
