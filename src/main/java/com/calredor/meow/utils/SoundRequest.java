/*
 * Downloads a sound with a Volley GET, writes the response body to one fixed cache file and hands
 * that File to the listener. Each response overwrites the same file.
 */
package com.calredor.meow.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;

public class SoundRequest extends Request<File> {
    private Response.Listener<File> mListener;

    public SoundRequest(String url, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse networkResponse) {
        String error;
        try {
            File sound = new File(FileManager.getCacheDir() + "/tmp-sound.m4a");
            // createNewFile returns false for a file that already exists, so the exists check
            // comes first; if creation still fails, the request ends with an error.
            boolean soundFileExists = sound.exists() || sound.createNewFile();
            if (soundFileExists) {
                FileOutputStream out = new FileOutputStream(sound);
                try {
                    out.write(networkResponse.data);
                } finally {
                    out.close();
                }
                // Parsing the cache headers lets Volley cache the response as its headers allow.
                return Response.success(sound, HttpHeaderParser.parseCacheHeaders(networkResponse));
            }
            error = "Can't create temp file";
        } catch (Exception e) {
            Debug.error(e);
            error = e.toString();
        }
        // Both failures reach the error listener as a VolleyError carrying the message.
        return Response.error(new VolleyError(error));
    }

    @Override
    protected void deliverResponse(File file) {
        mListener.onResponse(file);
    }
}
