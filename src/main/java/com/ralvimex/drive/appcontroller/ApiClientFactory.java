package com.ralvimex.drive.appcontroller;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.core.shared.ids.ApiConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Builds the Retrofit clients of the app's backend. */
public class ApiClientFactory {

    /**
     * The backend's base URL is the SECONDARYDOMAIN setting, which the server's SUNBASEURL command
     * sets, else the primary domain of the build (R.string.baseUrl).
     */
    public static Retrofit createClient(Context context) {
        String base = new PreferenceStore(context).getString("SECONDARYDOMAIN", "");
        // An empty stored value and a missing key both fall back to the build's own base URL.
        if (base.isEmpty()) {
            base = context.getString(R.string.baseUrl);
        }
        return build(context, base);
    }

    /**
     * The discount API's client: its base URL is the login reply's DiscBaseURL, kept in
     * ApiConstants.discBaseUrl and in the startup store.
     */
    public static Retrofit createDiscountClient(Context context) {
        String base = ApiConstants.discBaseUrl;
        // A null or empty static falls back to the stored copy; if that is empty too, build gets
        // "" and Retrofit rejects it.
        if (base == null || base.isEmpty()) {
            base = new PreferenceStore(context).getStoredString("DiscBaseURL", "");
        }
        return build(context, base);
    }

    /** Replies are handed over on the main thread, where the screens read them. */
    static Retrofit build(Context context, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
