/*
 * Keeps a pushed message's sender, data map and notification body as given to its constructor.
 */
package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase Cloud Messaging's pushed message: sender, data payload, notification. */
public class RemoteMessage {

    /** The notification part of a message. */
    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
