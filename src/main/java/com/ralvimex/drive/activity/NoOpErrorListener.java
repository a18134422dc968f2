/*
 * Volley error listener whose callback ignores every error, shared through the single INSTANCE.
 */
package com.ralvimex.drive.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class NoOpErrorListener implements Response.ErrorListener {

    public static final NoOpErrorListener INSTANCE = new NoOpErrorListener();

    @Override
    public final void onErrorResponse(VolleyError it) {
    }

}
