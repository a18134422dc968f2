/*
 * Holds a direct and an indirect e_2 body that can be replaced through the chainable setters c and
 * d, and converts them to JSON. e() writes a "direct" key and an "indirect" key only for bodies
 * that are non-null, so a source with both bodies null serializes to an empty object.
 */
package com.onesignal.f4.b;

import org.json.JSONException;
import org.json.JSONObject;

public final class d_2 {

    private e_2 a;
    private e_2 b;

    public d_2(e_2 directBody, e_2 indirectBody) {
        this.a = directBody;
        this.b = indirectBody;
    }

    public final e_2 a() {
        return a;
    }

    public final e_2 b() {
        return b;
    }

    public final d_2 c(e_2 directBody) {
        this.a = directBody;
        return this;
    }

    public final d_2 d(e_2 indirectBody) {
        this.b = indirectBody;
        return this;
    }

    /**
     * Each body's own e() supplies its JSON value, and any JSONException it throws passes straight
     * to the caller.
     */
    public final JSONObject e() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.a != null) {
            json.put("direct",  this.a.e());
        }

        if (this.b != null) {
            json.put("indirect", this.b.e());
        }

        return json;
    }

    @Override
    public String toString() {
        return "OSOutcomeSource{directBody=" + this.a + ", indirectBody=" + this.b + '}';
    }
}
