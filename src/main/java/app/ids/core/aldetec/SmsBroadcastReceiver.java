/*
 * Receives SMS Retriever broadcasts. On a successful retrieval, it finds the first 4-to-6-digit
 * number in the message and passes it to the registered listener. Broadcasts with another action,
 * no extras or no listener set are ignored.
 */
package app.ids.core.aldetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Takes the OTP out of the SMS that the SMS Retriever hands over and gives it to the listener. */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    public interface OtpListener {
        void onOtpReceived(String otp);
    }

    /**
     * The \b on both sides stops a match inside a longer number: "Code 48291 valid" gives "48291",
     * while a run of 8 digits yields nothing.
     */
    private static final Pattern OTP = Pattern.compile("\\b(\\d{4,6})\\b");
    private OtpListener otpListener;

    public void setOtpListener(OtpListener otpListener) {
        this.otpListener = otpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null || otpListener == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS && message != null) {
            Matcher m = OTP.matcher(message);
            if (m.find()) {
                otpListener.onOtpReceived(m.group(1));
            }
        }
    }
}
