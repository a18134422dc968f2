package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The dispatch server's records, for the backend stand-in: vendors, vehicles, drivers, and the
 * shifts opened by logins. A run fills it; the endpoints answer from it.
 */
public class Fleet {

    public static class Vendor {
        public final int id;
        public final String name;
        public final List<String> jobTypes;

        Vendor(int id, String name, List<String> jobTypes) {
            this.id = id;
            this.name = name;
            this.jobTypes = jobTypes;
        }
    }

    public static class Vehicle {
        public final String number, vehicleId;
        public final List<Integer> vendorIds;

        Vehicle(String number, String vehicleId, List<Integer> vendorIds) {
            this.number = number;
            this.vehicleId = vehicleId;
            this.vendorIds = vendorIds;
        }
    }

    public static class Driver {
        public final String mobile, name, driverId;
        public boolean createWallet;
        public boolean safeLogin;
        public boolean amountHidden;
        /** Whether invoice discounting is on for the driver (DiscVisibleStatus). */
        public boolean discounting;
        public String goSafeData = "$GOSAFEDATA|arogya_setu~0|training_video~0|infographic_card~0|sanitization_kit~0|#";
        public String gpsOdometer = "0";
        public String rating = "5";
        /** The scores and the document addresses (with <vehiclenum> and <vendorid> in them) the profile shows. */
        public String driverScore = "0", vehicleScore = "0", auditDocuments = "", driverDocuments = "";
        /** The reasons offered for cancelling a job, comma separated. */
        public String cancelReasons = "";
        /** The receipt's settings: the print button; the fare details and payment check. */
        public boolean showPrinter, addPaymentButton;

        Driver(String mobile, String name, String driverId) {
            this.mobile = mobile;
            this.name = name;
            this.driverId = driverId;
        }
    }

    public static class Shift {
        public final String shiftId;
        public final Driver driver;
        public final Vehicle vehicle;
        public final Vendor vendor;
        public final String jobType;

        Shift(String shiftId, Driver driver, Vehicle vehicle, Vendor vendor, String jobType) {
            this.shiftId = shiftId;
            this.driver = driver;
            this.vehicle = vehicle;
            this.vendor = vendor;
            this.jobType = jobType;
        }
    }

    public final Map<Integer, Vendor> vendors = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Vehicle> vehicles = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Driver> drivers = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Shift> shifts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The fleet's device settings, sent to the app as StartUpDetails (in this order). */
    public final Map<String, String> deviceSettings = new LinkedHashMap<>();
    /** The street-job categories the login reply carries (Categories), each with its trip types and packages. */
    public final JsonArray categories = new JsonArray();
    private final AtomicInteger shiftNumbers = new AtomicInteger(1000);

    public Fleet() {
        deviceSettings.put("CALLCONTACT", "1800000000");
        deviceSettings.put("OVERSPEEDLIMIT", "80");
        deviceSettings.put("POLLINGINTERVAL", "12");
        deviceSettings.put("JOBCHECKCOUNTER", "6");
        deviceSettings.put("SHOWADHOC", "0");
        deviceSettings.put("MINGPSFAILURE", "3");
        deviceSettings.put("LOCATIONPROVIDER", "mixed");
        deviceSettings.put("LOCATIONREQUEST", "10000");
        deviceSettings.put("GPSODOMETER", "0");
        deviceSettings.put("HIDELANGUAGE", "0");
        deviceSettings.put("SHOWODOMETER", "1");
        deviceSettings.put("SHOWWAITINGTIME", "1");
        deviceSettings.put("GPSKMMULTIPLY", "1");
        deviceSettings.put("GOOGLECALL", "0");
    }

    public Vendor addVendor(int id, String name, String... jobTypes) {
        Vendor vendor = new Vendor(id, name, List.of(jobTypes));
        vendors.put(id, vendor);
        return vendor;
    }

    public Vehicle addVehicle(String number, String vehicleId, Integer... vendorIds) {
        Vehicle vehicle = new Vehicle(number, vehicleId, List.of(vendorIds));
        vehicles.put(number, vehicle);
        return vehicle;
    }

    public Driver addDriver(String mobile, String name, String driverId) {
        Driver driver = new Driver(mobile, name, driverId);
        drivers.put(mobile, driver);
        return driver;
    }

    public void addCategory(String name, List<String> tripTypes, List<String> packages) {
        JsonObject category = new JsonObject();
        category.addProperty("Category", name);
        JsonArray types = new JsonArray(), tariffs = new JsonArray();
        tripTypes.forEach(types::add);
        packages.forEach(tariffs::add);
        category.add("TripTypes", types);
        category.add("Packages", tariffs);
        categories.add(category);
    }

    /** "name~type1,type2~vendorId" for each vendor of the vehicle, joined by '|'. */
    String vendorServices(Vehicle vehicle) {
        List<String> entries = new ArrayList<>();
        for (int id : vehicle.vendorIds) {
            Vendor v = vendors.get(id);
            if (v != null) {
                entries.add(v.name + "~" + String.join(",", v.jobTypes) + "~" + v.id);
            }
        }
        return String.join("|", entries);
    }

    /** Opens a shift when the driver, the vehicle, one of its vendors and that vendor's job type match; else null. */
    Shift login(String mobile, String vehicleNo, String vendor, String jobType) {
        Driver driver = drivers.get(mobile);
        Vehicle vehicle = vehicles.get(vehicleNo);
        if (driver == null || vehicle == null) {
            return null;
        }
        for (int id : vehicle.vendorIds) {
            Vendor v = vendors.get(id);
            if (v != null && (String.valueOf(v.id).equals(vendor) || v.name.equals(vendor)) && v.jobTypes.contains(jobType)) {
                Shift shift = new Shift(String.valueOf(shiftNumbers.incrementAndGet()), driver, vehicle, v, jobType);
                shifts.put(shift.shiftId, shift);
                return shift;
            }
        }
        return null;
    }

    /** The open shift whose id is one of the packet's fields. */
    Shift shiftIn(String packet) {
        for (String field : packet.split("\\|")) {
            Shift shift = shifts.get(field);
            if (shift != null) {
                return shift;
            }
        }
        return null;
    }

    /** The driver's record as the login and startup replies carry it. */
    public JsonObject record(Shift shift, String discBaseUrl) {
        Driver d = shift.driver;
        JsonObject r = new JsonObject();
        r.addProperty("Status", true);
        r.addProperty("Response", "Login successful");
        r.addProperty("ShiftId", shift.shiftId);
        r.addProperty("DriverId", d.driverId);
        r.addProperty("DrivingEmpid", d.driverId);
        r.addProperty("VehicleId", shift.vehicle.vehicleId);
        r.addProperty("VendorId", shift.vendor.id);
        r.addProperty("DriverName", d.name);
        r.addProperty("DriverAddress", "");
        r.addProperty("DriverImage", "");
        r.addProperty("FacilityDetails", "");
        r.addProperty("CancelReasons", d.cancelReasons);
        r.addProperty("CreateWallet", String.valueOf(d.createWallet));
        r.addProperty("GpsOdometer", d.gpsOdometer);
        r.addProperty("PollingStatus", "1");
        r.addProperty("Rating", d.rating);
        r.addProperty("SSOToken", "sso-" + shift.shiftId);
        r.addProperty("Token", "0");
        r.addProperty("DefaultLanguage", "en");
        r.addProperty("PoweredBy", "");
        r.addProperty("OtpVerification", "true");
        r.addProperty("DriverScore", d.driverScore);
        r.addProperty("VehicleScore", d.vehicleScore);
        r.addProperty("Auditdocuments", d.auditDocuments);
        r.addProperty("Driverdocuments", d.driverDocuments);
        r.add("Categories", categories.deepCopy());
        r.addProperty("AmountHidestatus", String.valueOf(d.amountHidden));
        r.addProperty("SafeLogin", d.safeLogin);
        r.addProperty("GoSafeData", d.goSafeData);
        r.addProperty("SHOWPRINTER", d.showPrinter);
        r.addProperty("ADDPAYMENTBUTTON", d.addPaymentButton);
        r.addProperty("DiscVisibleStatus", d.discounting ? "1" : "0");
        r.addProperty("DiscBaseURL", discBaseUrl);
        r.addProperty("DiscClientToken", "client-" + d.driverId);
        r.addProperty("SaltKey", "salt-" + shift.vendor.id);
        r.addProperty("LatestVersion", "1.0");
        StringBuilder startup = new StringBuilder("STARTUP");
        for (Map.Entry<String, String> e : deviceSettings.entrySet()) {
            startup.append('|').append(e.getKey().equals("GPSODOMETER") ? d.gpsOdometer : e.getValue());
        }
        r.addProperty("StartUpDetails", startup.toString());
        return r;
    }
}
