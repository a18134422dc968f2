package standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dispatch server's driver-profile endpoint, served by a BackendServer:
 * SetDriverAddress keeps the base address a registered driver sends in a SUNSETDRIVERLOC packet
 * ("$SUNSETDRIVERLOC|uid|mobile|vendor|N/A|time|lat|lon|address|...|$", under "Cmd").
 */
public class ProfileService {

    /** A driver's base address as the server keeps it. */
    public static class Address {
        public final String address;
        public final double latitude, longitude;

        Address(String address, double latitude, double longitude) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** The base address of each driver, by mobile number. */
    public final Map<String, Address> addresses = new ConcurrentHashMap<>();
    private final BackendServer host;

    public ProfileService(BackendServer host) {
        this.host = host;
        host.handle("SetDriverAddress", this::setAddress);
    }

    private static JsonObject reply(boolean ok, String response) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", ok);
        reply.addProperty("Response", response);
        return reply;
    }

    private Object setAddress(BackendServer.Request r) {
        String packet = r.body != null && r.body.has("Cmd") ? r.body.get("Cmd").getAsString() : "";
        String[] f = packet.split("\\|");
        if (!BackendServer.isPacket(packet) || !f[0].equals("$SUNSETDRIVERLOC") || f.length < 10) {
            return reply(false, "Invalid request");
        }
        if (!host.fleet.drivers.containsKey(f[2])) {
            return reply(false, "Driver not registered");
        }
        try {
            addresses.put(f[2], new Address(f[8], Double.parseDouble(f[6]), Double.parseDouble(f[7])));
        } catch (NumberFormatException e) {
            return reply(false, "Invalid location");
        }
        return reply(true, "Address updated");
    }
}
