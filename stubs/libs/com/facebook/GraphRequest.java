/*
 * Stand-in for the Facebook SDK's GraphRequest, a social service: sends the request over HTTP to
 * the Graph address of the setting facebook.graph.url (this machine's server stand-in unless
 * set), with the token and parameters as form fields, and hands the answer to the callback on the
 * main thread.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /**
     * Returns nothing, where the SDK returns the started GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = new GraphResponse(send());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    /**
     * The answer, or null for an error status or a failed call.
     */
    private JSONObject send() {
        Uri.Builder fields = new Uri.Builder();
        if (mAccessToken != null) {
            fields.appendQueryParameter("access_token", mAccessToken.getToken());
        }
        if (mParameters != null) {
            for (String key : mParameters.keySet()) {
                fields.appendQueryParameter(key, mParameters.getString(key));
            }
        }
        String query = fields.build().getEncodedQuery();
        String url = System.getProperty("facebook.graph.url", "http://localhost:8077/graph") + mGraphPath;
        HttpURLConnection connection = null;
        try {
            if (mHttpMethod == HttpMethod.GET) {
                connection = (HttpURLConnection) new URL(query == null ? url : url + "?" + query).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write((query == null ? "" : query).getBytes("UTF-8"));
                out.close();
            }
            // A failure leaves only a null JSON object, with no error details, unlike the SDK's
            // GraphResponse, which carries a FacebookRequestError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
