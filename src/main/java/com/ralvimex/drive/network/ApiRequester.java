/*
 * Sends requests to the server and reports each outcome to a ResponseCallback as either a parsed
 * JSONObject or a failure message. executeFetch hands a URL to HttpRequestClient on a background
 * task that allows one repeat. postJson posts a JSON body through the Retrofit ApiService and maps
 * the HTTP outcome to the callback. An optional ProgressDialog, built only by the four-argument
 * constructor, is shown while postJson waits and is dismissed before the callback runs.
 * isNetworkAvailable decides which failure message the callback receives.
 */
package com.ralvimex.drive.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;

import com.ralvimex.drive.R;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.aldetec.ServerMessageBuilder;
import core.base.app.network.ResponseCallback;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class ApiRequester {

    /**
     * Created only by the four-argument constructor; with the two-argument one it stays null, and
     * dismissProgress skips a null dialog.
     */
    private ProgressDialog progressDialog;
    private boolean showProgress;
    private String message;
    private Context context;
    private ResponseCallback listener;
    /**
     * Kept as a field, so isNetworkAvailable returns the previous call's result when an exception
     * is thrown before the flag is reassigned.
     */
    boolean connected = false;
    /**
     * Stores the flag and message that postJson uses to show and dismiss the dialog around a
     * request; the dialog uses the app's dark dialog theme.
     */
    public ApiRequester(Context context, boolean showProgress, String message, ResponseCallback listener)
    {
        this.context = context;
        this.showProgress = showProgress;
        this.message = message;
        this.listener = listener;
        progressDialog = new ProgressDialog(context,R.style.AppTheme_Dark_Dialog);
    }
    /**
     * Leaves showProgress false and creates no dialog, so postJson runs without any progress UI.
     */
    public ApiRequester(Context context, ResponseCallback listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Only a dialog that is currently showing is dismissed, so a second call or a missing dialog
     * has no effect.
     */
    private void dismissProgress()
    {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * The dialog is indeterminate and not cancelable, so the user cannot back out while a request
     * runs; a dialog already showing keeps its old message.
     */
    private void showProgress(String message)
    {
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void executeFetch(String url)
    {
        try {
            // THREAD_POOL_EXECUTOR lets several fetches run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            new JsonFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * On API 23 and later a network counts only when the active network's capabilities include
     * Wi-Fi, cellular, Ethernet, VPN or Wi-Fi Aware transport; older releases ask NetworkInfo
     * whether it is connected. A missing manager, active network or capability set ends with
     * false.
     */
    public  boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {

                if (connectivityManager == null) {
                    connected = false;
                } else {
                    NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    if (actNw == null) {
                        connected = false;
                    }
                    if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)){
                        connected = true;
                    } else {
                        connected = false;
                    }
                }

            }else{
                if (connectivityManager == null) {
                    connected = false;
                }
                if (connectivityManager.getActiveNetworkInfo()==null)
                {
                    connected=false;
                }
                connected = connectivityManager.getActiveNetworkInfo().isConnected();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return connected;
    }

    /**
     * Runs one fetch in doInBackground off the main thread and delivers the reply in onPostExecute
     * on the main thread.
     */
    private class JsonFetchTask extends  AsyncTask<String,Void,String>
    {
        private boolean showDialog;
        /**
         * Total attempts, not extra retries: 2 means one call plus at most one repeat.
         */
        private int retryCount=2;

        @Override
        protected String doInBackground(String... params)
        {
            String response=null;
            try {
                // Example: the first call returns null, which becomes "", so the loop sleeps 500
                // ms and tries again; if that also yields "", it sleeps once more and returns "".
                // Any non-empty reply ends the loop at once, however short.
                for (int i = 0; i < retryCount; i++) {
                    response = new HttpRequestClient().sendRequest(params[0]);
                    if (response == null) {
                        response = "";
                    }
                    if (response.length() > 0) {

                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return  response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            try {
                if (showDialog) {
                    dismissProgress();
                }
                // Anything of 5 characters or fewer, including "" after all retries, is reported
                // as a network failure rather than parsed, and so is a reply that is not JSON.
                if (response != null && response.length() > 5) {
                    JSONObject jsonObject= new JSONObject(response);
                    listener.onSuccess(jsonObject);
                } else {
                    listener.onFailure("Network Error.Please Try Again...");
                }
            }catch (org.json.JSONException ex)
            {
                ex.printStackTrace();
                listener.onFailure("Network Error.Please Try Again...");
            }catch (Exception ex)
            {
                // Other exceptions, such as a RuntimeException thrown by onSuccess, are only
                // printed and no failure is reported.
                ex.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute()
        {
            try {
                if (showDialog) {
                    showProgress("Please Wait..");
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Posts request as a UTF-8 JSON body to endPoint through the Retrofit client and reports
     * asynchronously; the method returns before any reply. When enabled, the dialog appears before
     * the call is enqueued and is dismissed in both Retrofit callbacks.
     */
    public void postJson(final String endPoint, JSONObject request)
    {
        new ServerMessageBuilder(context);
        if (showProgress)
        {
            showProgress(message);
        }
        try {
            RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),request.toString());
           ApiService service= ApiClientFactory.createClient(context).create(ApiService.class);
            // Retrofit on Android runs these callbacks on the main thread, so listener code may
            // touch views.
            service.postRequest(endPoint, body).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (showProgress) {
                        dismissProgress();
                    }
                    try {
                        if (response.body() != null) {
                            // The Gson JsonObject is serialised and reparsed so the listener
                            // receives an org.json JSONObject, the same type executeFetch
                            // delivers.
                            String data=new Gson().toJson(response.body());
                            JSONObject jsonObject=new JSONObject(data);
                            listener.onSuccess(jsonObject);
                        } else {
                            // A null body covers non-2xx and empty replies; the HTTP reason phrase
                            // is passed on, and a 404 "Not Found" while the network is up reports
                            // it a second time, so a listener can see two failures for one
                            // request.
                            listener.onFailure(response.message());
                            try {
                                if(response.code()==404 && response.message().equals("Not Found")&&
                                        isNetworkAvailable(context)==true){
                                    listener.onFailure(response.message());
                                }
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (showProgress) {
                        dismissProgress();
                    }
                    try {
                        // Transport failures pass the exception text when a network is present;
                        // otherwise the generic network message is used.
                        if(isNetworkAvailable(context)==true) {
                            listener.onFailure(t.getMessage());
                        }else{
                            listener.onFailure("Network Error.Please Try Again...");
                        }
                            }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
