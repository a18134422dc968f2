package app.core.shared.ids;

/** Process-wide settings and the paths of the app's servers. */
public class ApiConstants {

    /** Turns AppLogger's output on. */
    public static boolean debugEnabled = false;

    /** The mobile-number OTP server (the OTPURL setting points them at another host). */
    public static String requestOtpUrl = "https://otp.example/api/GenerateOtp";
    public static String verifyOtpUrl = "https://otp.example/api/VerifyOtp";

    /** Base URL of the discount API, from the login reply's DiscBaseURL. */
    public static String discBaseUrl = "";

    /** The backend endpoint that opens the rider chat of a RAC job. */
    public static String ChatDriverRequest = "ChatDriverRequest";
    /** A RAC request's stopovers, by request number (on the backend's host, the SECONDARYDOMAIN setting). */
    public static String stopoverListUrl = "https://www.primary-domain.example/GetStopovers?RequestNo=";
}
