/*
 * Shows a vehicle or audit document page in a WebView, with a back arrow that leads to
 * DriverProfile. The intent extra "Url" selects the case: "1" uses the stored Driverdocuments
 * template, and any other value uses Auditdocuments. In either template the <vehiclenum> and
 * <vendorid> placeholders are replaced with the stored VEHICLENO and VendorId before the page
 * loads.
 */
package com.ralvimex.drive.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

public class VmsDocument extends AppCompatActivity implements View.OnClickListener {
 public ImageView backButton;
 WebView webView;
    PreferenceStore prefs;
    String documentUrl;
    String documentType;
    private void initViews() {
        backButton = findViewById(R.id.img_back);
        webView = findViewById(R.id.webview);
    }
    private void setListeners() {
        backButton.setOnClickListener(this);
    }
    /**
     * Back, whether from the key or from the arrow, always opens DriverProfile and finishes this
     * screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(VmsDocument.this, DriverProfile.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back: {
                onBackPressed();
                break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmsdocument);
        initViews();
        prefs = new PreferenceStore(this);
        setListeners();
        // One progress dialog serves the whole session: the client shows it at each page start and
        // dismisses it at each page finish.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading Please wait...", true);
        webView = findViewById(R.id.webview);
        Bundle extra = getIntent().getExtras();
        TextView tv = findViewById(R.id.txt_head);
        if(extra != null){
            documentType = extra.getString("Url");
        }

        if(documentType.equals("1")) {
            tv.setText("Vehicle Document");
            // replaceAll treats each placeholder as a regex, and angle brackets have no special
            // meaning there, so every literal occurrence is replaced. For example,
            // ".../<vehiclenum>" with VEHICLENO "AB123" becomes ".../AB123".
            documentUrl = prefs.getValue("Driverdocuments")
                    .replaceAll("<vehiclenum>", prefs.getValue("VEHICLENO"))
                    .replaceAll("<vendorid>",prefs.getStoredString("VendorId",""));
            Log.e("VmsDocument--1", "BaseUrl--->"+documentUrl);
        }else {
            tv.setText("Audit Document");
            documentUrl = prefs.getValue("Auditdocuments")
                    .replaceAll("<vehiclenum>",prefs.getValue("VEHICLENO"))
                    .replaceAll("<vendorid>",prefs.getStoredString("VendorId",""));
            Log.e("VmsDocument--2", "BaseUrl--->"+documentUrl);
        }

        // History, form data and cache are wiped and caching is turned off, so each opening
        // fetches the document again.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Hardware layers are used from KitKat on, and software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The isFinishing check keeps the dialog from being touched after back has
                // finished the activity.
                if (!isFinishing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors only show a toast with the description.
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(documentUrl);
    }
}
