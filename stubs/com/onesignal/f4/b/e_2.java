package com.onesignal.f4.b;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneSignal's outcome source body (OneSignal is not served; the SDK's internal name
 * is kept): the notification and in-app message ids of one outcome source, as JSON.
 */
public class e_2 {

    private final JSONArray notificationIds;
    private final JSONArray inAppMessageIds;

    public e_2(JSONArray notificationIds, JSONArray inAppMessageIds) {
        this.notificationIds = notificationIds;
        this.inAppMessageIds = inAppMessageIds;
    }

    public JSONObject e() throws JSONException {
        return new JSONObject().put("notification_ids", notificationIds).put("in_app_message_ids", inAppMessageIds);
    }

    @Override
    public String toString() {
        return "OSOutcomeSourceBody{notificationIds=" + notificationIds + ", inAppMessageIds=" + inAppMessageIds + '}';
    }
}
