package app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable so it can be passed in a Bundle or Intent; the nested ResponseData has to be
 * Serializable too.
 */
public class StatusResponse implements Serializable {

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("data")
    private ResponseData data;

    public String getCode() {
        return code;
    }

    public ResponseData getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public class ResponseData implements Serializable {

        /**
         * Both getters throw a NullPointerException on every call, because throw null throws NPE.
         */
        public String getDescription() {

            throw null;
        }

        public List<String> getMessages() {
            throw null;
        }

    }
}
