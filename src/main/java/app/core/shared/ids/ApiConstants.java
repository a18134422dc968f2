package app.core.shared.ids;

/** Process-wide settings and the paths of the app's servers. */
public class ApiConstants {

    /** Whether the trip's geofences are registered (GeolocationService). */
    public static boolean geofenceRegistered = false;

    /** Turns AppLogger's output on. */
    public static boolean debugEnabled = false;

    /** The mobile-number OTP server (the OTPURL setting points them at another host). */
    public static String requestOtpUrl = "https://otp.example/api/GenerateOtp";
    /**
     * Not final, so run-time settings can replace it; every reader gets the current value.
     */
    public static String verifyOtpUrl = "https://otp.example/api/VerifyOtp";

    /** Base URL of the discount API, from the login reply's DiscBaseURL. */
    public static String discBaseUrl = "";

    /** The discount API's paths, relative to discBaseUrl. */
    public static String SEND_OTP_URL = "discounting/otp/send";
    public static String VERIFY_OTP_URL = "discounting/otp/verify";
    /** Followed by the driver's id and "/discountable". */
    public static String discountDriverUrl = "discounting/drivers/";
    /**
     * Relative to discBaseUrl like the paths above; discBaseUrl is empty until the login reply
     * sets it.
     */
    public static String postDiscountUrl = "discounting/requests";
    /** Followed by the offer's code. */
    public static String ACCEPT_DISCOUNT_URL = "discounting/requests/accept/";
    /** Followed by the driver's id. */
    public static String DISCOUNT_HISTORY_URL = "discounting/history/";
    /**
     * Ends in '/' like discountDriverUrl and DISCOUNT_HISTORY_URL, where a value follows.
     */
    public static String ledgerUrl = "discounting/ledger/";
    /** The backend endpoint that opens the rider chat of a RAC job. */
    public static String ChatDriverRequest = "ChatDriverRequest";
    /** A RAC request's stopovers, by request number (on the backend's host, the SECONDARYDOMAIN setting). */
    public static String stopoverListUrl = "https://www.primary-domain.example/GetStopovers?RequestNo=";
}
