/*
 * Volley request that assembles a multipart/form-data body itself. getBody writes one part per
 * getParams entry, then one per getFileParams entry, each opened by the boundary line, and closes
 * with the final boundary. Subclasses supply the parts by overriding those two methods. The reply
 * is passed through untouched and delivered to the listener.
 */
package com.ralvimex.drive.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley POST of multipart/form-data: the text fields of getParams() and the files of
 * getFileParams(), answered with the raw network response.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed per request from the creation time; getBodyContentType and getBody must use this same
     * value, and no field or file may contain it.
     */
    private final String boundary = "drive-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    /** One file part: its file name, its bytes and their MIME type. */
    public static class MultipartFile {
        /**
         * Read by getBody when the file part is written.
         */
        final String name;
        final byte[] data;
        final String mime;

        public MultipartFile(String name, byte[] data, String mime) {
            this.name = name;
            this.data = data;
            this.mime = mime;
        }
    }

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Override to add files; the key is the form field name, and null or empty adds no file parts.
     */
    protected Map<String, MultipartFile> getFileParams() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Text parts; for key "id", value "5" this writes "--B\r\nContent-Disposition:
            // form-data; name=\"id\"\r\n\r\n5\r\n".
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                            + e.getValue() + "\r\n");
                }
            }
            // File parts go after all text parts, each with a filename and Content-Type header
            // before its raw bytes.
            Map<String, MultipartFile> files = getFileParams();
            if (files != null) {
                for (Map.Entry<String, MultipartFile> e : files.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"; filename=\"" + e.getValue().name + "\"\r\nContent-Type: " + e.getValue().mime + "\r\n\r\n");
                    out.write(e.getValue().data);
                    // The CRLF ends the file's bytes before the next boundary line.
                    write(out, "\r\n");
                }
            }
            // The closing delimiter is the boundary followed by "--".
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // On an IOException the bytes written so far are still returned.
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole response, status, headers and bytes, becomes the result, with cache entries
        // from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
