/*
 * Retrofit declaration of the app's HTTP calls; each method takes its endpoint through @Url, which
 * Retrofit resolves against the base URL of the instance that creates it. The methods differ only
 * in verb, in whether a header map is sent and in the type the reply is converted to.
 */
package com.ralvimex.drive.appcontroller;

import com.google.gson.JsonObject;

import app.models.DisbursementResponse;
import app.models.InvoiceResponse;
import app.models.StatusResponse;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The app's server calls. Each takes its endpoint, relative to the client's base URL or absolute. */
public interface ApiService {

    @POST
    Call<JsonObject> postRequest(@Url String endPoint, @Body RequestBody body);

    @GET
    Call<JsonObject> getJson(@Url String url);

    /**
     * The reply is handed back as a String by whichever converter the creating client registered.
     */
    @GET
    Call<String> getUrl(@Url String url);

    // The discount API's calls, each with its x-api-key / x-signature headers.

    @GET
    Call<InvoiceResponse> getUrlWithHeaders(@HeaderMap Map<String, String> headers, @Url String url);

    @GET
    Call<JsonObject> getUrlWithHeadersRaw(@HeaderMap Map<String, String> headers, @Url String url);

    @GET
    Call<DisbursementResponse> getUrlWithHeadersResult(@HeaderMap Map<String, String> headers, @Url String url);

    @POST
    Call<JsonObject> postUrlWithBody(@HeaderMap Map<String, String> headers, @Url String url, @Body RequestBody body);

    @POST
    Call<StatusResponse> postUrlForResult(@HeaderMap Map<String, String> headers, @Url String url, @Body RequestBody body);

    @POST
    Call<DisbursementResponse> postUrl(@HeaderMap Map<String, String> headers, @Url String url);
}
