package com.ralvimex.drive.network;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class HttpRequestClient {
    /**
     * In milliseconds; it is used for both the connect and the read timeout.
     */
    private int timeout = 25000;

    /**
     * Returns null when an SSLException occurs while opening the connection; sendRequest then
     * fails on the next call and returns null.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } catch (SSLException ssle) {
            ssle.printStackTrace();
        }
        return conn;

    }

    public String sendRequest(final String urlString) {

        URL url = null;
        HttpURLConnection conn = null;
        InputStream input = null;
        StringBuilder result = null;
        BufferedReader reader = null;
        try {
            result = new StringBuilder("");

            // Only spaces are encoded; other reserved characters pass through unchanged.
            url = new URL(urlString.replace(" ", "%20"));
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = openConnection(url);
            } else {
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            }
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.connect();
            input = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(input));
            String line = "";
            // readLine drops line breaks, so a multi-line body comes back joined on one line.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            input.close();
            conn.disconnect();

        } catch (SocketTimeoutException ste) {
            System.out.println("Request Manager Socket Exception ==> " + ste.toString());
            return null;
        } catch (Exception e) {
            System.out.println("Exception in Request Manager ==> " + e.toString() + "," + urlString);
            return null;
        }
        // Every failure (an error status, a failed connection, a timeout) returns null, never the
        // text read so far, so callers can tell it from an empty body.
        return String.valueOf(result);
    }
}
