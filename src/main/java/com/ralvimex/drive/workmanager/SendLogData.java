/*
 * WorkManager worker that posts one JSON log packet to the "GeneralService" endpoint and succeeds
 * only when the reply has "Status" true. Any other reply or any exception returns retry.
 */
package com.ralvimex.drive.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Uploads one log packet (input "Packet", "ShiftId") to GeneralService, the way SyncManager sends
 * the packets it has no own endpoint for; retried by WorkManager until the server says Status true.
 */
public class SendLogData extends Worker {

    public SendLogData(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            JsonObject request = new JsonObject();
            request.addProperty("Packet", getInputData().getString("Packet"));
            // The input key "ShiftId" is sent under the JSON name "ShiftID".
            request.addProperty("ShiftID", getInputData().getString("ShiftId"));
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toString());
            // A blocking call is fine here because doWork runs off the main thread.
            Response<JsonObject> response = ApiClientFactory.createClient(getApplicationContext())
                    .create(ApiService.class).postRequest("GeneralService", body).execute();
            JsonObject reply = response.body();
            // A null body, a missing Status or false all fall through to retry; a Status that is
            // not a boolean throws and also retries.
            if (reply != null && reply.has("Status") && reply.get("Status").getAsBoolean()) {
                return Result.success();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result.retry();
    }
}
