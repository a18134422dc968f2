package com.ralvimex.drive.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import app.ids.ResourceIds;
import app.api.ApiConstants;
import app.models.StopoverDataModel;
import f.a.a.p;
import f.a.a.w.k_2;
import f.a.a.w.n_2;
import f.c.e.f_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the stopovers for the request number passed in the "REQUESTNO" extra.
 */
public final class MulticityStopoverActivity extends AppCompatActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopovers);
        String requestNo = getIntent().getStringExtra("REQUESTNO");
        // A missing extra is appended as the text "null".
        String url = ApiConstants.STOPOVER_URL + requestNo;

        RecyclerView rv_stopover = (RecyclerView) findCachedViewById(ResourceIds.rv_stopover);
        rv_stopover.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadStopovers(url);

    }

    public final void loadStopovers(String url) {
        // request method 0 is GET
        k_2 requestStopover = new k_2(0, url, null,
                new p.b<n.b.c>() {
                    @Override
                    public final void a(n.b.c it) {
                        String responseString = it.toString();
                        // Parses the whole JSON response into StopoverDataModel before building
                        // the adapter.
                        StopoverDataModel stopoverModel = new f_2().i(responseString, StopoverDataModel.class);
                        RecyclerView rv_stopover = (RecyclerView) findCachedViewById(ResourceIds.rv_stopover);
                        rv_stopover.setAdapter(new StopOverAdapter(stopoverModel.getStopoverList(), MulticityStopoverActivity.this));
                    }
                }, NoOpErrorListener.INSTANCE) {
            @Override
            public Map<String, String> u() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }};
        n_2.a(this).a(requestStopover);
    }

    /**
     * Caches lookups by id, including null results. A null stored for an id is looked up again on
     * each call, because null is treated as a miss.
     */
    public View findCachedViewById(int i) {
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
