/*
 * Service that floats a launcher-icon bubble over other apps for as long as it runs, added in
 * onCreate and removed in onDestroy. A tap opens DriverToRiderChatPage with the chat URL stored in
 * preferences at tap time.
 */
package com.ralvimex.drive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.DriverToRiderChatPage;
import com.ralvimex.drive.utilities.PreferenceStore;

/**
 * A chat head: a bubble over other apps while a rider chat is open; a tap opens the chat page on
 * the chat URL the server pushed (FCM_CHATURL).
 */
public class ChatHeadService extends Service {

    /**
     * Kept so onDestroy removes the same view from the same window manager.
     */
    private WindowManager windowManager;
    private ImageView chatHead;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // addView fails without permission to draw over other apps; the catch leaves the service
        // running with no bubble.
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            chatHead = new ImageView(this);
            chatHead.setImageResource(R.mipmap.ic_launcher);
            chatHead.setOnClickListener(v -> {
                Intent chat = new Intent(this, DriverToRiderChatPage.class);
                // Read on each tap, so the latest stored URL is used; "NA" when none was stored.
                chat.putExtra("chatUrl", new PreferenceStore(this).getString("FCM_CHATURL", "NA"));
                // Required when a Service, not an Activity, starts an activity.
                chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chat);
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Pinned at the top-left corner.
            params.gravity = Gravity.TOP | Gravity.START;
            windowManager.addView(chatHead, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If addView failed, removal throws and is caught here.
            windowManager.removeView(chatHead);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
