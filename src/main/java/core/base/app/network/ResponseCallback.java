package core.base.app.network;

import org.json.JSONObject;

/** The answer to one server call: the reply as JSON, or the reason it failed. */
public interface ResponseCallback {

    void onSuccess(JSONObject response);

    /**
     * Called instead of onSuccess, with a readable reason and no reply.
     */
    void onFailure(String message);
}
