/*
 * Builds the dollar-framed, pipe-separated text messages the app sends to its server, and also
 * holds device-information readers and a few UI helpers. Each build method gathers its arguments,
 * values kept in PreferenceStore (driver mobile, shift id, trip id, GPS odometer, sequence
 * counter), the static fields of LocationHolder and live device readings, then passes them in a
 * fixed order to buildMessage. The constructor must run before any other call, because it sets the
 * static context and preference store that every instance shares. Most builders draw a fresh
 * sequence number from nextDeviceUid and end with getDeviceId, and two HMAC-SHA256 methods sign a
 * finished message with keys read from preferences.
 */
package app.aldetec;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ralvimex.drive.R;
import com.ralvimex.drive.services.FusedLocationService;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.models.ShiftBean;
import app.models.LocationHolder;
import app.models.PaymentOrder;
import app.models.PaymentRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ServerMessageBuilder {

    /**
     * Static, so every instance shares one store; each constructor call replaces it, and any
     * method that reads preferences needs at least one instance built first.
     */
    private static PreferenceStore prefs;
    /**
     * Static like prefs: the context given to the most recent constructor is the one every
     * instance uses for system services, toasts and the device id.
     */
    private static Context appContext;

    /**
     * Overwrites both static fields each time, so building a second instance with another context
     * changes what all earlier instances see.
     */
    public ServerMessageBuilder(Context context) {
        ServerMessageBuilder.appContext = context;
        prefs = new PreferenceStore(context);
    }

    /**
     * Returns "WIFI-<ssid>", "2G-", "3G-" or "4G-" plus the uppercased operator name, or "NA". On
     * M and above only a mobile connection returns from the capability branch. A Wi-Fi connection
     * passes through it and is labelled by the legacy check further down, and any exception there
     * is printed and also falls through.
     */
    private String getNetworkType(Context context) {
        try {
            String networkType = "NA";
            String networkOperator;
            ConnectivityManager connectivityMgr;
            NetworkInfo networkInfo = null;

            // networkInfo stays null when there is no active network, and the M-and-above branch
            // below then throws on getType(); the inner catch absorbs that and falls through to
            // the legacy check.
            if (context.getSystemService(Context.CONNECTIVITY_SERVICE) != null)
                networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            try {
                connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (connectivityMgr != null) {
                        // getNetworkCapabilities gives null when there is no active network; the
                        // hasTransport call then throws and the inner catch sends control to the
                        // legacy check.
                        NetworkCapabilities networkCapabilities = connectivityMgr.getNetworkCapabilities(connectivityMgr.getActiveNetwork());
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                if (context.getSystemService(Context.TELEPHONY_SERVICE) != null) {
                                    // If the telephony service is missing, networkOperator is null
                                    // and the concatenation below yields labels such as "2G-null".
                                    networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toUpperCase();
                                } else {
                                    networkOperator = null;
                                }
                                switch (networkInfo.getSubtype()) {
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                        networkType = "2G-" + networkOperator;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        networkType = "3G-" + networkOperator;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                        networkType = "4G-" + networkOperator;
                                        break;
                                    // Subtypes not listed here, newer radio types included, give
                                    // "NA" on this branch.
                                    default:
                                        networkType = "NA";
                                        break;
                                }
                                return networkType;
                            }
                        }
                    }
                } else {
                    //noinspection deprecation
                    connectivityMgr.getActiveNetworkInfo();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Legacy path, also reached on M and above for Wi-Fi or after an exception. It needs a
            // connected network; otherwise the method ends with "NA".
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        // The SSID is quoted by the platform, so the quotes are stripped: a
                        // network shown as "\"Depot\"" becomes "WIFI-Depot".
                        return ("WIFI-" + wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
                    }
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (context.getSystemService(Context.TELEPHONY_SERVICE) != null) {
                        networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toUpperCase();
                    } else {
                        networkOperator = null;
                    }
                    // No default case here, so an unlisted subtype leaves networkType at its
                    // initial "NA".
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            networkType = "2G-" + networkOperator;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            networkType = "3G-" + networkOperator;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkType = "4G-" + networkOperator;
                            break;
                    }
                    return networkType;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "NA";
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Total device memory in whole megabytes as a string, for example totalMem 4,294,967,296 bytes
     * gives "4096". Any exception returns "0".
     */
    private String getTotalRam(Context context) {
        String result = "0";
        try {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memoryInfo);
            long totalMemory = memoryInfo.totalMem;
            // Integer division truncates, so memory that is not a whole number of megabytes is
            // rounded down.
            long value = totalMemory / (1024 * 1024);
            result = String.valueOf(value);
        } catch (Exception ex) {
            return result;
        }
        return result;
    }

    /**
     * Available memory in megabytes. Unlike getTotalRam it has no try block, so a failure here
     * reaches the caller.
     */
    private String getAvailableRam(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        actManager.getMemoryInfo(memoryInfo);
        // The division is done on longs before the cast, so the fraction is always ".0": availMem
        // 1,610,612,736 bytes gives "1536.0".
        double value = (double) (memoryInfo.availMem / (1024 * 1024));
        return String.valueOf(value);
    }

    /**
     * Free space on the data partition, formatted by formatBytes, or "NA" if StatFs or the size
     * calls throw.
     */
    private String getFreeStorage() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Available blocks times block size gives bytes, for example 1,310,720 blocks of
                // 4096 bytes is 5,368,709,120 bytes, reported as "5,120MB".
                long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                return formatBytes(bytesAvailable);
            } else {
                //noinspection deprecation
                long bytesAvailable = stat.getAvailableBlocks() * stat.getBlockSize();
                return formatBytes(bytesAvailable);
            }
        } catch (Exception ex) {
            return "NA";
        }
    }

    /**
     * Scales bytes down by at most two steps of 1024 and adds a unit. Values under 1024 stay in
     * bytes with no suffix, and anything of 1 MB or more stays in MB, however large.
     */
    private String formatBytes(long bytes) {
        String retStr = null;
        // Trace: 2048 becomes 2 with "KB"; 5,368,709,120 becomes 5,242,880 and then 5120 with
        // "MB"; 500 is left as "500".
        if (bytes >= 1024) {
            bytes = bytes / 1024;
            if (bytes >= 1024) {
                bytes = bytes / 1024;
                retStr = "MB";
            } else
                retStr = "KB";
        }
        StringBuilder retVal = new StringBuilder(Long.toString(bytes));
        // Inserts commas every three digits from the right: "1234567" gets a comma at index 4 and
        // then at index 1, giving "1,234,567". Numbers of three digits or fewer are unchanged.
        for (int i = retVal.length() - 3; i > 0; i -= 3)
            retVal.insert(i, ',');
        if (retStr != null)
            retVal.append(retStr);
        return retVal.toString();
    }

    /**
     * Reads versionName of this package through the shared appContext; if the lookup throws, "1.0"
     * is reported instead.
     */
    private String getAppVersion() {
        String version;
        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            version = "1.0";
        }
        return version;
    }

    /**
     * Compares fully qualified class names against the services that ActivityManager reports as
     * running. It returns on the first match and returns false when the list is empty.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager mgr = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : mgr.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Battery charge as a percentage from the sticky battery broadcast, for example level 45 with
     * scale 50 gives 90.0. It returns 0 if the broadcast or its extras cannot be read.
     */
    private double getBatteryLevel(Context context) {
        Intent batteryIntent;
        int level;
        try {
            // Registering a null receiver does not subscribe; it only returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null, which makes the next line throw and return
            // 0.
            batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = batteryIntent.getIntExtra("level", 0);
            // Multiplying before the division keeps the percentage exact for integer inputs; the
            // division itself is done in double below.
            level = level * 100;
        } catch (Exception ex) {
            return 0;
        }
        int scale;
        try {
            // A missing "scale" extra defaults to 1, so the result is then level times 100.
            scale = batteryIntent.getIntExtra("scale", 1);
        } catch (Exception ex) {
            return 0;
        }
        return (double) level / (double) scale;
    }

    /**
     * Local time with milliseconds and a numeric zone offset such as +0530. The English locale
     * keeps the digits ASCII on any device.
     */
    public String getCurrentTimestamp() {
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        return formatter.format(currentDate);
    }

    /**
     * Twelve digits: day, month, two-digit year, then hours, minutes and seconds in 24-hour form.
     */
    public String getShortTimestamp() {
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH);
        return formatter.format(currentDate);
    }

    /**
     * The "yyyy-MM-dd HH:mm:ss" form that most messages send, and the form formatCompletedTripData
     * parses back.
     */
    public String getCurrentDateTime() {
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(currentDate);
    }

    /**
     * Formats an epoch millisecond value in the same form as getCurrentDateTime; buildStartMessage
     * passes it the device boot time.
     */
    private String formatTimestamp(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date resultDate = new Date(millis);
        return sdf.format(resultDate);
    }

    /**
     * Builds a display name from Build.MANUFACTURER and Build.MODEL, for example manufacturer
     * "abc" and model "XY-1" give "Abc XY-1". A model that already starts with the manufacturer
     * name is used alone.
     */
    private String getDeviceModel() {
        try {
            String manufacture = Build.MANUFACTURER,
                    deviceModel = Build.MODEL;
            // The prefix test is case-sensitive, so "abc" does not match a model "ABC-1", and both
            // names are joined.
            if (deviceModel.startsWith(manufacture)) {
                return capitalize(deviceModel);
            }
            return capitalize(manufacture) + " " + deviceModel;
        } catch (Exception ex) {
            return "NA";
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as they are; null or empty input
     * gives "NA".
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "NA";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * True if any one heuristic matches: test-keys build tags, a Superuser APK, or a "which su"
     * that finds su.
     */
    private boolean isRooted() {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception ignored) {
        }

        // tryExec reports whether the command ran and succeeded; "which" exits 0 only when it finds su.
        return (tryExec("/system/xbin/which su") || tryExec("/system/bin/which su") || tryExec("which su"));

    }

    /**
     * Runs the command and blocks until the process ends. Only exit code 0 counts as success; a
     * command that cannot be started throws, and that is reported as false.
     */
    private boolean tryExec(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            return process.waitFor() == 0;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Rounds by formatting to two decimals and parsing back, for example 3.14159 becomes 3.14. The
     * English locale keeps a dot as the separator so that parseFloat accepts the text.
     */
    public float roundToTwoDecimals(float d) {
        try {
            return Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", d));
        } catch (Exception ignored) {
        }
        return d;
    }

    // Joins the non-null, non-empty values as "$v1|v2|...|$".
    private String buildMessage(Object... values) {
        // Leading frame mark; every value kept below is followed by a pipe, so the message ends
        // "|$".
        StringBuilder builder = new StringBuilder();
        builder.append("$");
        for (Object value : values) {
            // Only null and the empty string are dropped; numbers such as 0 and booleans are kept.
            // Dropping shifts every later field one place left, for example ("A", 1, null, "", 0)
            // gives "$A|1|0|$".
            if (value != null && !"".equals(value)) {
                builder.append(value);
                builder.append("|");
            }
        }
        return builder.append("$").toString();
    }

    /**
     * Trip-end message from a PaymentOrder. Location values are read from the LocationHolder
     * statics at call time, and the literal zeros are kept because buildMessage drops only null
     * and empty values.
     */
    public String buildTripEndFromData(PaymentOrder po, String saltKey) {
        return buildMessage("SUNTRIPEND", nextDeviceUid(), getDriverMobile(),
                po.getAccountId(), po.getReference(), po.getFee(), po.getAmount(), po.getCredit(),
                po.getRefund(), po.getTax(), po.getFee(),
                LocationHolder.latitude, LocationHolder.longitude, LocationHolder.speed, LocationHolder.status,
                po.getReturnUrl(), getGpsOdometer(), 0, 0, 0, 0, saltKey, getShiftId(), getDeviceId());
    }

    /**
     * Same field layout as buildTripEndFromData, filled from a PaymentRequest instead of a
     * PaymentOrder.
     */
    public String buildTripEndFromAdhoc(PaymentRequest pr, String saltKey) {
        return buildMessage("SUNTRIPEND", nextDeviceUid(), getDriverMobile(),
                pr.getAccountId(), pr.getReference(), pr.getFee(), pr.getAmount(), pr.getCredit(),
                pr.getRefund(), pr.getTax(), pr.getFee(),
                LocationHolder.latitude, LocationHolder.longitude, LocationHolder.speed, LocationHolder.status,
                pr.getReturnUrl(), getGpsOdometer(), 0, 0, 0, 0, saltKey, getShiftId(), getDeviceId());
    }

    /**
     * Start-up message with device details. isRooted can run up to three shell processes and waits
     * for each, so this call blocks until they finish.
     */
    public String buildStartMessage() {
        return buildMessage("SUNSTART", nextDeviceUid(), getAppVersion(), getCurrentDateTime(),
                LocationHolder.latitude, LocationHolder.longitude, getNetworkType(appContext),
                getFreeStorage(), getTotalRam(appContext),
                formatTimestamp(System.currentTimeMillis() - SystemClock.elapsedRealtime()),
                getDeviceModel(), getOsVersion(), isRooted(), getShiftId(), getDeviceId());
    }

    /**
     * Periodic position report. It adds device status, battery percentage, the charging flag and
     * the update interval currently held in FusedLocationService.
     */
    public String buildPollMessage() {
        return buildMessage("SUNPOLL", nextDeviceUid(),
                LocationHolder.latitude, LocationHolder.longitude, LocationHolder.speed, getCurrentDateTime(),
                LocationHolder.bearing, LocationHolder.status, getDeviceStatus(), getBatteryLevel(appContext),
                getGpsOdometer(), LocationHolder.provider, LocationHolder.accuracy, getChargingState(appContext),
                FusedLocationService.updateInterval, getShiftId(), getAppVersion(), getDeviceId());
    }

    public String buildEmsFeedback(String remark, String rating, String category, String tripId,
                                   String employeeCode, String employeeName) {
        return buildMessage("SUNEMSFEEDBACK", nextDeviceUid(), tripId, employeeCode, employeeName, category,
                remark, rating, getCurrentDateTime(), LocationHolder.latitude, LocationHolder.longitude,
                getGpsOdometer(), getDriverMobile(), getShiftId(), getDeviceId());
    }

    public String buildEmsAlert(String msg, String code, String appVersion) {
        return buildMessage("SUNEMSALERT", nextDeviceUid(), msg, code, appVersion,
                getCurrentDateTime(), LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(),
                getDriverMobile(), getShiftId(), getDeviceId());
    }

    /**
     * Builds its message without drawing a sequence number, so calling it leaves the DEVICEUID
     * counter unchanged.
     */
    public String buildServerCommand() {
        return buildMessage("$SUNEMSSERVERCMD",
                getShiftId(), getCurrentDateTime(), LocationHolder.latitude, LocationHolder.longitude, LocationHolder.provider, getDeviceId());
    }

    /**
     * The trip id default "N/A" is never dropped by buildMessage. Memory is sent as
     * "RAM:available/total", for example "RAM:1536.0/4096".
     */
    public String buildLowMemoryMessage(String level) {
        return buildMessage("SUNLOWMEMORY", nextDeviceUid(), getDriverMobile(), prefs.getString("TRIPID", "N/A"),
                getCurrentDateTime(), getBatteryLevel(appContext), level,
                "RAM:" + getAvailableRam(appContext) + "/" + getTotalRam(appContext),
                LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(), getAppVersion(), getDeviceId());
    }

    public String buildMonthlyEarningMessage(int year, int month, String strMonth) {
        return buildMessage("SUNMONTHLYEARNING", nextDeviceUid(), getVendorId(), getDriverMobile(),
                year, month, strMonth, getShiftId(), getDeviceId());
    }

    /**
     * The name is normalised to a single ".jpg" ending: "odo" and "odo.jpg" both become "odo.jpg".
     * Because replace removes every occurrence, "a.jpg.b" becomes "a.b.jpg".
     */
    public String buildOdometerImageUpload(String imageName, String base64) {
        return buildMessage("SUNGOUTODMTRIMGULOAD", nextDeviceUid(), "7", getDriverMobile(), base64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    public String buildOneSignalRegistration(String appId, String fingerPrint) {
        return buildMessage("SUNONESIGNALREG", nextDeviceUid(),
                getCurrentDateTime(), appId, fingerPrint, getDriverMobile(), getAppVersion(), getShiftId(), getDeviceId());
    }

    public String buildTripReject(String jobId, double latitude, double longitude) {
        return buildMessage("SUNEMSTRIPREJECT", nextDeviceUid(), jobId,
                latitude, longitude, getDriverMobile(), getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * Shows an indeterminate, non-cancellable dialog with the progress_dialog layout; the caller
     * must dismiss it. show() comes first because the dialog installs its own layout when first
     * shown, which would replace content set earlier.
     */
    public ProgressDialog createProgressDialog(Context ctx) {
        ProgressDialog progDialog = new ProgressDialog(ctx);
        progDialog.show();
        if (progDialog.getWindow() != null)
            progDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progDialog.setContentView(R.layout.progress_dialog);
        progDialog.setIndeterminate(true);
        progDialog.setCancelable(false);
        progDialog.setCanceledOnTouchOutside(false);
        return progDialog;
    }

    public Object getDriverMobile() {
        return prefs.getValue("DRIVERMOBILE");
    }

    /**
     * Reads, increments and stores the persisted counter, so the first call on a fresh store
     * returns 1. Every builder that calls this uses up a number even if its message is never sent.
     * After Integer.MAX_VALUE the int wraps to a negative value.
     */
    public synchronized int nextDeviceUid() {
        int uid = prefs.getInt("DEVICEUID", 0);
        uid++;
        prefs.putInt("DEVICEUID", uid);
        return uid;
    }

    public String getTripId() {
        return prefs.getString("TRIPID", "N/A");
    }

    /**
     * Minutes between two "yyyy-MM-dd HH:mm:ss" times, for example 10:00:00 to 11:30:45 on one day
     * is 5,445,000 ms, truncated to 90 minutes and returned as "90.0". An end before the start
     * gives a negative value, and unparsable or null input gives "0".
     */
    public String formatCompletedTripData(String startTime, String endTime) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date d1 = df.parse(startTime);
            Date d2 = df.parse(endTime);

            long duration = d2.getTime() - d1.getTime();

            // toMinutes drops partial minutes, so the two-decimal rounding only turns the whole
            // number into a float string.
            return String.valueOf(roundToTwoDecimals(TimeUnit.MILLISECONDS.toMinutes(duration)));
        } catch (Exception e) {
            return "0";
        }
    }

    public void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the dialer with the number filled in and places no call itself. Numbers shorter than
     * nine characters only show a toast; a null number throws inside the try and is printed.
     */
    public void dialNumber(Context context, String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            if (number.length() < 9) {
                showToast("Phone number not found");
            } else {
                intent.setData(Uri.parse("tel:" + number));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deduplicates in place through a HashSet and returns the same list, so the original order is
     * lost. The list must be mutable, or clear() throws outside any catch.
     */
    public List<String> removeDuplicates(List<String> list) {
        HashSet<String> set = new HashSet<>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * Signs the payload "SaltKey|key|message" with HMAC-SHA256 keyed by the stored access_request
     * value, using the platform default charset for the bytes. An empty key makes SecretKeySpec
     * throw, which also leads to "".
     */
    public String signWithAccessKey(String message) {
        String encodedString = "";
        try {
            Mac sha256_HMAC;
            String mKey = prefs.getString("access_request", "");
            String SaltKey = prefs.getStoredString("SaltKey", "");
            String payload = SaltKey + "|" + mKey + "|" + message;
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(mKey.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secretKeySpec);
            // NO_WRAP: the signature goes into a header, which takes no line break. Any failure
            // returns "".
            encodedString = Base64.encodeToString(sha256_HMAC.doFinal(payload.getBytes()), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encodedString;
    }

    /**
     * Same signing as signWithAccessKey, but keyed by the stored DiscClientToken, read with
     * getStoredString instead of getString.
     */
    public String signWithClientToken(String message) {
        String encodedString = "";
        try {
            Mac sha256_HMAC;
            String mKey = prefs.getStoredString("DiscClientToken", "");
            String SaltKey = prefs.getStoredString("SaltKey", "");
            String payload = SaltKey + "|" + mKey + "|" + message;
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(mKey.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secretKeySpec);
            encodedString = Base64.encodeToString(sha256_HMAC.doFinal(payload.getBytes()), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encodedString;
    }

    private Object getVendorId() {
        return prefs.getValue("VendorId");
    }

    public String getVendorName() {
        return prefs.getValue("VENDORNAME");
    }

    /**
     * Trip-end variant carrying only the end time and the end-of-trip items, with the items placed
     * last, after the device id.
     */
    public String buildTripEndMessage(String endTime, String eotItems) {
        return buildMessage("SUNTRIPEND", nextDeviceUid(), endTime, getShiftId(), getDeviceId(), eotItems);
    }

    /**
     * The field order differs from the parameter order: param4 follows the coordinates, param1 and
     * param2 follow the driver mobile, and param5 and param3 sit on either side of the odometer.
     */
    public String buildGenericMessage(String param1, int param2, String command, int param3, String param4, int param5) {
        return buildMessage(command, nextDeviceUid(), LocationHolder.latitude, LocationHolder.longitude, param4, getDriverMobile(), param1, param2,
                getCurrentDateTime(), param5, getGpsOdometer(), param3, getShiftId(), getDeviceId());
    }

    /**
     * Low-battery report with the percentage and the charging flag taken from the context passed
     * in, not from appContext.
     */
    public String buildLowBatteryMessage(Context ctx) {
        return buildMessage("SUNLOWBATTERY", nextDeviceUid(), getDriverMobile(), getVendorId(), prefs.getString("TRIPID", "N/A"),
                getCurrentDateTime(), getBatteryLevel(ctx), getChargingState(ctx),
                LocationHolder.latitude, LocationHolder.longitude,
                LocationHolder.speed, LocationHolder.bearing, getAppVersion(), getDeviceId());
    }

    /**
     * Shift summary built from the ShiftBean plus derived totals. Each string is parsed, so a null
     * or non-numeric field throws NumberFormatException or NullPointerException to the caller.
     */
    public String buildShiftEndMessage(ShiftBean fr) {
        return buildMessage("SUNSHIFTEND", nextDeviceUid(), getDriverMobile(), fr.getShiftId(),
                getAppVersion(), LocationHolder.latitude, LocationHolder.longitude, LocationHolder.speed, LocationHolder.status,
                fr.getShiftStartTime(), getCurrentDateTime(), fr.getShiftStartKm(), getGpsOdometer(), fr.getEmsJobKm(), fr.getRacJobKm(),
                (Float.parseFloat(fr.getRacJobKm()) + Float.parseFloat(fr.getEmsJobKm()) + Float.parseFloat(fr.getTaxiJobKm())),
                Float.parseFloat(getGpsOdometer()) - Float.parseFloat(fr.getShiftStartKm()), fr.getEmsDuration(), fr.getRacDuration(),
                (Float.parseFloat(fr.getEmsDuration()) + Float.parseFloat(fr.getRacDuration()) + Float.parseFloat(fr.getTaxiDuration())),
                formatCompletedTripData(fr.getShiftStartTime(), getCurrentDateTime()), fr.getEmsRejectCount(), fr.getRacRejectCount(),
                Integer.parseInt(fr.getEmsRejectCount()) + Integer.parseInt(fr.getRacRejectCount()), fr.getEmsJobCount(), fr.getRacJobCount(),
                (Integer.parseInt(fr.getEmsJobCount()) + Integer.parseInt(fr.getRacJobCount()) + Integer.parseInt(fr.getTaxiJobCount())),
                fr.getTaxiJobKm(), fr.getTaxiDuration(), fr.getTaxiJobCount(), getDeviceId());
    }

    /**
     * Network report with the current network label. The second field is a free-form speed string
     * here, where buildNetworkMessageWithType puts an int type in the same place.
     */
    public String buildNetworkMessage(String command, String speed) {
        return buildMessage(command, nextDeviceUid(), getNetworkType(appContext), speed, getDriverMobile(), getVendorId(),
                prefs.getString("TRIPID", "N/A"), getDeviceStatus(), LocationHolder.latitude, LocationHolder.longitude,
                getCurrentDateTime(), getDeviceId());
    }

    public String buildNetworkMessageWithType(String command, int type) {
        return buildMessage(command, nextDeviceUid(), getNetworkType(appContext), type, getDriverMobile(), getVendorId(),
                prefs.getString("TRIPID", "N/A"), getDeviceStatus(), LocationHolder.latitude, LocationHolder.longitude,
                getCurrentDateTime(), getDeviceId());
    }

    /**
     * Call report with the trip id, call details, battery and charging state read through the
     * given context, and the position.
     */
    public String buildCallAlert(String callLog, String callType, String spamCode, Context ctx) {
        return buildMessage("SUNCALLALERT", nextDeviceUid(), getDriverMobile(), getVendorId(),
                prefs.getString("TRIPID", "N/A"), callLog, callType, spamCode, getCurrentDateTime(), getBatteryLevel(ctx),
                getChargingState(ctx), LocationHolder.latitude, LocationHolder.longitude, getAppVersion(), getDeviceId());
    }

    /**
     * Returns 1 only when plugged into USB or AC; any other plug value, including wireless, or a
     * missing battery broadcast gives 0.
     */
    private int getChargingState(Context context) {
        int isCharging = 0;
        try {
            Intent intent = null;
            if (context != null)
                intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int chargePlug = -1;
            if (intent != null)
                chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            isCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCharging;
    }

    /**
     * Returns "not_found" when no context is set and "" when READ_PHONE_STATE is not granted. From
     * O it uses ANDROID_ID, on M to N the telephony device id, and falls back to Build.SERIAL when
     * the id is null or empty. An exception keeps whatever value was set before it.
     */
    public String getDeviceId() {
        String finalData = "not_found";
        try {
            if (appContext != null) {
                TelephonyManager mTelephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    String imei = null;
                    if (mTelephony != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            imei = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        } else {
                            imei = mTelephony.getDeviceId();
                        }
                    }
                    Log.e("imei", "=" + imei);
                    if (imei == null || imei.isEmpty()) {
                        imei = Build.SERIAL;
                    }
                    finalData = imei;
                } else {
                    finalData = "";
                }

            }
        } catch (Exception ignored) {
        }
        return finalData;
    }

    /**
     * Image upload with a caller-supplied image code. Alt below has the same layout and differs
     * only in the fixed second field, "2" here and "5" there.
     */
    public String buildDsImageUpload(String imageName, String imgCode, String base64) {
        return buildMessage("SUNDSIMGUPLOAD", nextDeviceUid(), "2", getDriverMobile(), base64,
                imageName.replace(".jpg", "") + ".jpg", imgCode, LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    public String buildDsImageUploadAlt(String imageName, String imgCode, String base64) {
        return buildMessage("SUNDSIMGUPLOAD", nextDeviceUid(), "5", getDriverMobile(), base64,
                imageName.replace(".jpg", "") + ".jpg", imgCode, LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * Same layout as the other image uploads, with the fixed field "3" and "N/A" in place of an
     * image code.
     */
    public String buildExtraImageUpload(String imageName, String base64) {
        return buildMessage("SUNEXTRASIMGULOAD", nextDeviceUid(), "3", getDriverMobile(), base64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    public String buildTaxIdImageUpload(String imageName, String imgCode, String base64) {
        return buildMessage("SUNTAXIDSIMGUPLOAD", nextDeviceUid(), "4", getDriverMobile(), base64,
                imageName.replace(".jpg", "") + ".jpg", imgCode, LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * Driver image upload, fixed field "1"; as in every image builder, the base64 body is a single
     * field, so it must not contain a pipe.
     */
    public String buildDriverImageUpload(String imageName, String base64) {
        return buildMessage("SUNDRIVERIMGULOAD", nextDeviceUid(), "1", getDriverMobile(), base64, imageName.replace(".jpg", "") + ".jpg",
                "N/A", LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * ctx is not used; the message is built only from the bid code, the response, preferences and
     * the location statics.
     */
    public String buildBidResponse(Context ctx, String bidCode, String response) {
        return buildMessage("SUNBIDRES", nextDeviceUid(), getDriverMobile(), getVendorId(), bidCode, response,
                LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(), getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * No sequence number: only the command, version, shift id and device id are framed.
     */
    public String buildRawMessage(String command, String appVersion) {
        return buildMessage(command, appVersion, getShiftId(), getDeviceId());
    }

    public String buildShiftDetails() {
        return buildMessage("SUNSHIFTDETAILS", nextDeviceUid(), getDriverMobile(), getDriverMobile(),
                getCurrentDateTime(), LocationHolder.latitude, LocationHolder.longitude, LocationHolder.speed, LocationHolder.status, getShiftId(), getDeviceId());
    }

    public String buildTripDetails(String tripId, String bookingCode, String estTime, String estDist) {
        return buildMessage("SUNTRIPDETAILS", nextDeviceUid(), getDriverMobile(),
                getCurrentDateTime(), tripId, bookingCode, estTime, estDist, getShiftId(), getDeviceId());
    }

    public String buildAlertMessage(String title, String detail) {
        return buildMessage("SUNALERT", nextDeviceUid(), title, detail, LocationHolder.latitude, LocationHolder.longitude, LocationHolder.speed,
                getCurrentDateTime(), LocationHolder.bearing, LocationHolder.status, getDeviceStatus(),
                getCurrentDateTime(), getGpsOdometer(), getVendorId(), getDeviceId());
    }

    public String buildErrorLogs(String errLog) {
        return buildMessage("SUNERRORLOGS", nextDeviceUid(), errLog, getShiftId(),
                getDeviceId(), getAppVersion(), prefs.getString("TRIPID", "N/A"), getCurrentDateTime());
    }

    /**
     * Stores jobId as TRIPID before building, so later trip finish, job status and geofence
     * messages carry this id. The value stays stored even if this message is never sent.
     */
    public String buildTripStart(String jobId, double latitude, double longitude) {
        prefs.putString("TRIPID", jobId);
        return buildMessage("SUNEMSTRIPSTART", nextDeviceUid(), getDriverMobile(), jobId,
                getCurrentDateTime(), getCurrentDateTime(), latitude, longitude, LocationHolder.speed, LocationHolder.status, getGpsOdometer(),
                getGpsOdometer(), getShiftId(), getDeviceId());
    }

    /**
     * Same as buildTripStart with a note appended after the device id; a null or empty note is
     * dropped, and the message then equals the plain form.
     */
    public String buildTripStartWithNote(String jobId, double latitude, double longitude, String note) {
        prefs.putString("TRIPID", jobId);
        return buildMessage("SUNEMSTRIPSTART", nextDeviceUid(), getDriverMobile(), jobId,
                getCurrentDateTime(), getCurrentDateTime(), latitude, longitude, LocationHolder.speed,
                LocationHolder.status, getGpsOdometer(), getGpsOdometer(), getShiftId(), getDeviceId(), note);
    }

    /**
     * Reads TRIPID as set by buildTripStart; "N/A" is sent when no trip has been stored.
     */
    public String buildTripFinish(String remark) {
        return buildMessage("STTRIPFINISH", nextDeviceUid(), prefs.getString("TRIPID", "N/A"), remark, getCurrentDateTime(), getGpsOdometer(), getShiftId(), getDeviceId());
    }

    public String buildAdhocTrip(PaymentRequest pr, String stsCode) {
        return buildMessage("SUNADHOCTRIP", nextDeviceUid(), stsCode, pr.getAmount(), pr.getCredit(),
                getDriverMobile(), pr.getAccountId(), pr.getReference(), pr.getFee(), pr.getClientId(), getShiftId(), getDeviceId());
    }

    /**
     * Defaults to "N/A", a non-empty value, so the shift id slot is always present in messages.
     */
    public String getShiftId() {
        return prefs.getString("SHIFTID", "N/A");
    }

    public String buildTripMessage(String command, int code, String data) {
        return buildMessage(command, nextDeviceUid(), data, code,
                getDriverMobile(), getVendorId(), getTripId(), getDeviceStatus(),
                LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(), getDeviceId());
    }

    /**
     * JOBTYPEVAL is stored as an int and defaults to 0, which buildMessage keeps.
     */
    public String buildTripStartJob(String estTime, String pickLatLng, String estDist, String jobId) {
        return buildMessage("SUNTRIPSTART", nextDeviceUid(), prefs.getInt("JOBTYPEVAL", 0), prefs.getString("TRIPID", "N/A"),
                "5", jobId, LocationHolder.latitude, LocationHolder.longitude, estDist, estTime, pickLatLng, getShiftId(), getDeviceId());
    }

    public String buildEmsLogin(String username, String password, String fcmToken, String imeiCode) {
        return buildMessage("SUNEMSLOGIN", nextDeviceUid(), username, password,
                LocationHolder.latitude, LocationHolder.longitude, LocationHolder.status, imeiCode, fcmToken, getDeviceId());
    }

    public String buildDayWiseEarning(String date, String devType) {
        return buildMessage("SUNDAYWISEEARNING", nextDeviceUid(), getVendorId(), getDriverMobile(),
                date, devType, getShiftId(), getDeviceId());
    }

    /**
     * The appVersion slot takes the caller's value rather than getAppVersion.
     */
    public String buildCancelJob(String reasonCode, String reasonRemark, String status, String appVersion) {
        return buildMessage("SUNCANCELJOB", nextDeviceUid(), reasonCode, reasonRemark,
                LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(), status, appVersion, getShiftId(), getDeviceId());
    }

    public String buildEarningsMessage() {
        return buildMessage("SUNEARNINGS", nextDeviceUid(), getVendorId(),
                getDriverMobile(), getShiftId(), getDeviceId());
    }

    public String buildGeofenceAlert(String jobId, String fenceName, String eventType) {
        return buildMessage("SUNGEOFENCEALERT", nextDeviceUid(), jobId, prefs.getString("TRIPID", "N/A"), fenceName,
                LocationHolder.latitude, LocationHolder.longitude, getCurrentDateTime(),
                getGpsOdometer(), eventType, getDeviceId());
    }

    public String buildDiscountLogs(String stsCode, String tripId) {
        return buildMessage("SUNDISCOUNTLOGS", nextDeviceUid(), getDriverMobile(), getVehicleNo(),
                getVendorId(), getVendorName(), getShiftId(), getAppVersion(), stsCode, tripId, LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getDeviceId());
    }

    public String buildDriverStatus(int status) {
        return buildMessage("SUNDRIVERSTATUS", nextDeviceUid(), status, getCurrentDateTime(),
                LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(), getDriverMobile(), getVendorId(),
                getShiftId(), getDeviceId());
    }

    public String buildDriverLocation(double latitude, double longitude, String vendorId) {
        return buildMessage("SUNSETDRIVERLOC", nextDeviceUid(), getDriverMobile(), getVendorId(), "N/A",
                getCurrentDateTime(), latitude, longitude, vendorId, getAppVersion(), getShiftId(), getDeviceId());
    }

    public String buildShutdownMessage(Context ctx) {
        return buildMessage("SUNSHUTDOWN", nextDeviceUid(), getDriverMobile(), getVendorId(), prefs.getString("TRIPID", "N/A"),
                getCurrentDateTime(), getBatteryLevel(ctx), getChargingState(ctx),
                LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(), getAppVersion(), getDeviceId());
    }

    /**
     * Returned as Object; the default "0" keeps the status field present when nothing is stored.
     */
    private Object getDeviceStatus() {
        return prefs.getString("DEVICESTATUS", "0");
    }

    /**
     * Every argument is placed as given, so the caller chooses the command and supplies its own
     * odometer value.
     */
    public String buildCustomMessage(String tripId, String command, String pickLat, String dropLat,
                                     String gpsOdometer, String station, String param) {
        return buildMessage(command, nextDeviceUid(), tripId, param, gpsOdometer,
                pickLat, dropLat, station, getDriverMobile(),
                getVendorId(), getShiftId(), getDeviceId());
    }

    public String buildEmpStatusMessage(String empName, String shiftId, int empLocation) {
        return buildMessage("SUNEMPSTATUS", nextDeviceUid(), LocationHolder.latitude, LocationHolder.longitude,
                shiftId, getDriverMobile(), empName, 0,
                getCurrentDateTime(), empLocation, getGpsOdometer(), "0", getShiftId(), getDeviceId());
    }

    public String buildAddNewEmp(String empCode, String empName, String empMobile, String empRole, int empLocation) {
        return buildMessage("SUNADDNEWEMP", nextDeviceUid(), getDriverMobile(),
                empCode, empName, empMobile, empRole, getCurrentDateTime(), LocationHolder.latitude,
                LocationHolder.longitude, LocationHolder.speed, LocationHolder.status,
                empLocation, getGpsOdometer(), getShiftId(), getDeviceId());
    }

    public String buildFcmRegistration(String newToken) {
        return buildMessage("SUNFCMREG", nextDeviceUid(), newToken, getAppVersion(), getShiftId(), getDeviceId());
    }

    /**
     * No sequence number is drawn, so acknowledging a server message leaves the counter unchanged.
     */
    public String buildServerResponse(String tripId) {
        return buildMessage("SUNSERVERRES", tripId, getShiftId(), getDeviceId());
    }

    /**
     * Uses the constant 1 where other builders put a sequence number, and does not advance the
     * counter.
     */
    public String buildVendorDataMessage(String code, String data) {
        return buildMessage("SUNEMSVENDORDATA", 1, code, data, getDeviceId());
    }

    /**
     * Job status of the stored trip and job type. The extra variant below puts its additional
     * field between the shift id and the device id.
     */
    public String buildJobStatusMessage(String remark, String kmsListJsonArray, String jobStatus) {
        return buildMessage("SUNJOBSTATUS", nextDeviceUid(),
                prefs.getInt("JOBTYPEVAL", 0),
                prefs.getString("TRIPID", "N/A"),
                remark, getCurrentDateTime(), LocationHolder.latitude,
                LocationHolder.longitude, getGpsOdometer(), kmsListJsonArray,
                jobStatus, getShiftId(), getDeviceId());
    }

    public String buildJobStatusWithExtra(String remark, String kmsListJsonArray, String jobStatus, String extra) {
        return buildMessage("SUNJOBSTATUS", nextDeviceUid(),
                prefs.getInt("JOBTYPEVAL", 0),
                prefs.getString("TRIPID", "N/A"),
                remark, getCurrentDateTime(), LocationHolder.latitude,
                LocationHolder.longitude, getGpsOdometer(), kmsListJsonArray,
                jobStatus, getShiftId(), extra, getDeviceId());
    }

    /** A job status (10 = finished) of the current trip, as UpdateJobStatusV2 takes it. */
    public String buildJobStatusCommand(String status, String remark, String dateTime) {
        return buildJobStatusCommandWithMode(status, remark, dateTime, null);
    }

    /** The same, with the payment mode (3 wallet, 2 cash, 0 not paid); a null mode is left out. */
    public String buildJobStatusCommandWithMode(String status, String remark, String dateTime, String mode) {
        return buildMessage("SUNJOBSTATUS", nextDeviceUid(), prefs.getInt("JOBTYPEVAL", 0), prefs.getString("TRIPID", "N/A"),
                status, remark, dateTime, LocationHolder.latitude, LocationHolder.longitude, getGpsOdometer(), mode, getShiftId(), getDeviceId());
    }

    /** How a street trip was paid (Wallet or Cash), for UpdatePaymentStatus. */
    public String buildPaymentCommand(String mode) {
        return buildMessage("SUNPAYMENTSTATUS", nextDeviceUid(), prefs.getString("TRIPID", "N/A"), mode,
                getDriverMobile(), getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * Kept as a string in preferences; buildShiftEndMessage parses it as a float, so a non-numeric
     * value makes that method throw.
     */
    public String getGpsOdometer() {
        return prefs.getValue("GpsOdometer");
    }

    public String buildLtHDetails(String jsonData) {
        return buildMessage("SUNLTHDETAILS", nextDeviceUid(), prefs.getString("TRIPID", "N/A"),
                jsonData, getShiftId(), getDeviceId());
    }

    public String buildFuelAmountMessage(String empCode, String petroPump, String fuelAmount) {
        return buildMessage("SUNFUELAMOUNT", nextDeviceUid(), getDriverMobile(),
                empCode, petroPump, getVehicleNo(), fuelAmount, getDeviceId());
    }

    /**
     * waitingTime and jobType must each contain a comma, because both parts are sent: "12,300"
     * gives "12" and "300". Without one, split()[1] throws ArrayIndexOutOfBoundsException.
     */
    public String buildSttTripEnd(String otpCode, String kmJson, String waitingTime,
                                  String endDate, String actualFare, String driverExtra, String tripExtra,
                                  String finalfare, String toll, String totalKM,
                                  String startDate, String jobID, String jobType,
                                  String stopKm) {
        // Distance sent as kms: totalKM, or toll minus actualFare when totalKM is zero, never
        // below zero. For example "0", "150" and "100" give 50.0, and "0", "80" and "100" give
        // 0.0.
        float kms = Float.parseFloat(totalKM);
        if (kms == 0) {
            kms = Float.parseFloat(toll) - Float.parseFloat(actualFare);
        }
        if (kms < 0) {
            kms = 0f;
        }
        return buildMessage("SUNSTTRIPEND", nextDeviceUid(), otpCode, kmJson, waitingTime.split("\\,")[0], waitingTime.split("\\,")[1],
                endDate, actualFare, driverExtra, jobType.split("\\,")[0], jobType.split("\\,")[1],
                tripExtra, toll, startDate, kms, getDriverMobile(), getVendorId(),
                getShiftId(), finalfare, jobID, stopKm, getDeviceId());
    }

    /**
     * Fuel image upload with fixed field "11"; the Alt variant below differs only by sending "12".
     */
    public String buildFuelImageUpload(String imageName, String imageBase64) {
        return buildMessage("SUNFUELIMGULOAD", nextDeviceUid(), "11", getDriverMobile(), imageBase64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    public String buildFuelImageUploadAlt(String imageName, String imageBase64) {
        return buildMessage("SUNFUELIMGULOAD", nextDeviceUid(), "12", getDriverMobile(), imageBase64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * Shares its command with the two variants below; only the fixed second field changes, "14"
     * here, "15" and "13" there.
     */
    public String buildSafeImageUpload(String imageName, String imageBase64) {
        return buildMessage("SUNGOSAFEIMGUPLOAD", nextDeviceUid(), "14", getDriverMobile(), imageBase64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    public String buildSafeImageUploadAlt(String imageName, String imageBase64) {
        return buildMessage("SUNGOSAFEIMGUPLOAD", nextDeviceUid(), "15", getDriverMobile(), imageBase64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    public String buildSafeImageUploadThird(String imageName, String imageBase64) {
        return buildMessage("SUNGOSAFEIMGUPLOAD", nextDeviceUid(), "13", getDriverMobile(), imageBase64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getShiftId(), getDeviceId());
    }

    /**
     * The remark fields are joined with tildes in the order status, remark, halt flag, note, for
     * example 1, "ok", "N", "x" give "1~ok~N~x". A null string appears as "null".
     */
    public String buildSafeImageUploadWithNote(String imageName, String imageBase64, int eotStatus, String driverRemark, String tripNote, String disableHaltNight) {
        return buildMessage("SUNGOSAFEIMGUPLOAD", nextDeviceUid(), "15", getDriverMobile(), imageBase64,
                imageName.replace(".jpg", "") + ".jpg", "N/A", LocationHolder.latitude,
                LocationHolder.longitude, getCurrentDateTime(), getShiftId(),
                eotStatus + "~" + driverRemark + "~" + disableHaltNight + "~" + tripNote, getDeviceId());
    }

    private Object getVehicleNo() {
        return prefs.getValue("VEHICLENO");
    }
}
