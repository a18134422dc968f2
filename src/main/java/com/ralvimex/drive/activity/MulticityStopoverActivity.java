/*
 * Shows the stopovers of one request in a vertical list. onCreate builds the URL from the
 * secondary domain, the stopover path and the REQUESTNO extra. loadStopovers fetches it with
 * Volley, maps the JSON with Gson and installs a StopOverAdapter, while a failure only shows a
 * toast. findCachedViewById remembers looked-up views by id.
 */
package com.ralvimex.drive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import app.ids.ResourceIds;
import app.core.shared.ids.ApiConstants;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.ralvimex.drive.utilities.PreferenceStore;
import org.json.JSONObject;
import app.models.StopoverDataModel;

import java.util.HashMap;
import java.util.Map;

public final class MulticityStopoverActivity extends AppCompatActivity {
    /**
     * Lazily created map from view id to view, used only by findCachedViewById.
     */
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopovers);
        String requestNo = getIntent().getStringExtra("REQUESTNO");
        // The request number is appended directly after the path, so the path has to end where the
        // number belongs.
        String url = new PreferenceStore(this).serverUrl("SECONDARYDOMAIN", ApiConstants.stopoverListUrl) + requestNo;

        RecyclerView rv_stopover = (RecyclerView) findCachedViewById(ResourceIds.rv_stopover);
        // The layout manager is set now, so the list can draw as soon as the response sets an
        // adapter.
        rv_stopover.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadStopovers(url);

    }

    public final void loadStopovers(String url) {
        // request method 0 is GET
        JsonObjectRequest requestStopover = new JsonObjectRequest(0, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public final void onResponse(JSONObject it) {
                        String responseString = it.toString();
                        // Gson maps the whole response by field names onto StopoverDataModel,
                        // whose stopover list feeds the adapter.
                        StopoverDataModel stopoverModel = new Gson().fromJson(responseString, StopoverDataModel.class);
                        RecyclerView rv_stopover = (RecyclerView) findCachedViewById(ResourceIds.rv_stopover);
                        rv_stopover.setAdapter(new StopOverAdapter(stopoverModel.getStopoverList(), MulticityStopoverActivity.this));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MulticityStopoverActivity.this, "Unable to load the stopovers", Toast.LENGTH_LONG).show();
                    }
                }) {
            // Adds a JSON content type header to the GET.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }};
        // Each call creates a new request queue for this one request.
        Volley.newRequestQueue(this).add(requestStopover);
    }

    public View findCachedViewById(int i) {
        // Example: the first call for an id runs findViewById and stores the view, and later calls
        // return the stored one. A null result is stored too, but because get then returns null,
        // the view is looked up again next time.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }
}
