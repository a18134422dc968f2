package app.core.shared.ids;

/** Process-wide settings and the paths of the app's servers. */
public class ApiConstants {

    /** Whether the trip's geofences are registered (GeolocationService). */
    public static boolean geofenceRegistered = false;

    /** Turns AppLogger's output on. */
    public static boolean debugEnabled = false;

    /** The mobile-number OTP server (the OTPURL setting points them at another host). */
    public static String requestOtpUrl = "https://otp.example/api/GenerateOtp";
    public static String verifyOtpUrl = "https://otp.example/api/VerifyOtp";

    /** Base URL of the discount API, from the login reply's DiscBaseURL. */
    public static String discBaseUrl = "";
}
