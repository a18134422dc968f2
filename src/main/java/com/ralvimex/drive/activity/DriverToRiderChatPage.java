/*
 * Activity that shows a rider chat page in a JavaScript-enabled web view and registers the
 * device's FCM token with the server. onCreate first loads the chatUrl extra with a
 * ChatWebViewClient attached, so every link tap leaves the web view for an external ACTION_VIEW
 * intent. It then stores the token and its registered flag in PreferenceStore and sends a
 * registration message through GPRSService. Each step sits in its own try block, so an exception
 * in the chat step does not skip the token step.
 */
package com.ralvimex.drive.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.aldetec.DriveDatabase;
import app.aldetec.ServerMessageBuilder;

import com.ralvimex.drive.R;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.ErrorLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

public class DriverToRiderChatPage extends BaseActivity implements View.OnClickListener {
    Bundle intentExtras;
    private PreferenceStore preferences;
    private ServerMessageBuilder messageBuilder;
    WebView chatWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rac_trip);
        new DriveDatabase(DriverToRiderChatPage.this);
        preferences = new PreferenceStore(this);
        messageBuilder = new ServerMessageBuilder(this);
        chatWebView = (WebView) findViewById(R.id.chat_webview);
        intentExtras = getIntent().getExtras();
        chatWebView.setVisibility(View.VISIBLE);
        chatWebView.getSettings().setJavaScriptEnabled(true);
        try {
            if (intentExtras != null) {
                // The URL is loaded only when it is present and is not the text "null" or "NA" in
                // any case; otherwise the web view stays visible but loads nothing.
                if (intentExtras.getString("chatUrl") != null && !intentExtras.getString("chatUrl").equalsIgnoreCase("null") && !intentExtras.getString("chatUrl").equalsIgnoreCase("NA")) {
                    // The client is attached before loadUrl so that link taps on the first page
                    // already go through shouldOverrideUrlLoading.
                    ChatWebViewClient webViewClient = new ChatWebViewClient(this);
                    chatWebView.setWebViewClient(webViewClient);
                    chatWebView.loadUrl(intentExtras.getString("chatUrl"));
                }
            }
        } catch (Exception nullPointerException) {
            nullPointerException.printStackTrace();
        }
        try {
            String FCMToken = ErrorLogger.getFcmToken();
            // With no token, nothing is stored and no registration is sent.
            if (FCMToken != null) {
                preferences.putBoolean("ISFCMREGISTERED", true);
                preferences.putString("FCMTOKENID", FCMToken);
                (new GPRSService()).sendToServer(messageBuilder.buildFcmRegistration(preferences.getString("FCMTOKENID", "NA")));
                Log.e("FCM Token >>> ", "registered");
            }
        }catch (Exception nullPointerException){
            nullPointerException.printStackTrace();
        }

    }

    /**
     * These overrides are empty, so this page ignores server messages, session setup and clicks.
     */
    @Override
    protected void onServerMessage(String message) {
    }

    @Override
    protected void initSession(PreferenceStore preference) {
    }

    @Override
    public void onClick(View view) {
    }

    public class ChatWebViewClient extends WebViewClient {
        private Activity activity = null;

        public ChatWebViewClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returning true stops the web view from loading the URL itself, so the chat page stays as
         * it is while the link opens in another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is opened outside the web view
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;

        }
    }
}
