package app.core.shared.ids;

/** Process-wide settings and the paths of the app's servers. */
public class ApiConstants {

    /** Turns AppLogger's output on. */
    public static boolean debugEnabled = false;

    /** Base URL of the discount API, from the login reply's DiscBaseURL. */
    public static String discBaseUrl = "";
}
