/*
 * Immutable pair of an influence id string and a channel value; a() returns the channel and b()
 * returns the id.
 */
package com.onesignal.f4.b;

public class a {
    private final String a;
    private final com.onesignal.d4.c.b b;


    public a(String influenceId, com.onesignal.d4.c.b channel) {
        this.a = influenceId;
        this.b = channel;
    }

    public com.onesignal.d4.c.b a() {
        return b;
    }

    public String b() {
        return a;
    }
}
