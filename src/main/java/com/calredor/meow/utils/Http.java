/*
 * Each request opens one HttpURLConnection, writes the body as UTF-8, reads the whole response as
 * UTF-8 text and disconnects. Any exception along the way is logged and gives null. httpTPRequest
 * sends raw JSON, while httpPostDataRequest sends the JSON and a Base64 payload as URL-encoded
 * form fields. readAll is also used to read files for Base64.
 */
package com.calredor.meow.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls to the game server; each returns the body, or null when the call fails.
 */
public class Http {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, reports offline.
        return info != null && info.isConnected();
    }

    /**
     * Posts a JSON request.
     */
    public static String httpTPRequest(String url, String request) {
        return post(url, "application/json", request);
    }

    /**
     * Posts a JSON request with a Base64 file beside it, as the form fields "request" and "data".
     */
    public static String httpPostDataRequest(String url, String request, String data) {
        try {
            // URL encoding keeps the '+', '/' and '=' of Base64 and the JSON punctuation from
            // breaking the form; for example, "a+b" is sent as a%2Bb.
            return post(url, "application/x-www-form-urlencoded",
                    "request=" + URLEncoder.encode(request, "UTF-8") + "&data=" + URLEncoder.encode(data, "UTF-8"));
        } catch (Exception e) {
            Debug.error(e);
            return null;
        }
    }

    /**
     * Everything that the stream holds; the stream is closed.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        try {
            // The loop ends at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally closes the stream even when a read throws.
            in.close();
        }
        return bytes.toByteArray();
    }

    private static String post(String url, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput turns the HttpURLConnection request into a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an HTTP error status, so such responses also give null.
            String result = new String(readAll(connection.getInputStream()), "UTF-8");
            Debug.logJson("Meow", "RESPONSE << ", result);
            return result;
        } catch (Exception e) {
            Debug.log("Meow", "server request:" + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, releasing the connection once the body has been
                // read.
                connection.disconnect();
            }
        }
    }
}
