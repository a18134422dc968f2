package com.ralvimex.drive.appcontroller;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The app's server calls. Each takes its endpoint, relative to the client's base URL or absolute. */
public interface ApiService {

    @POST
    Call<JsonObject> postRequest(@Url String endPoint, @Body RequestBody body);

    @GET
    Call<JsonObject> getJson(@Url String url);

    @GET
    Call<String> getUrl(@Url String url);
}
