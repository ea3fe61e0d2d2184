package com.calredor.offerwall.advertizer;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.calredor.offerwall.common.TFCredentials;
import com.calredor.offerwall.common.TFLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class TFOfferSDK {

    /**
     * resultCode if offer is completed
     */
    public final static int OFFER_COMPLETED = 1;
    /**
     * resultCode if offer isn't completed
     */
    public final static int OFFER_NOT_COMPLETED = 0;
    /**
     * Result code used to pass the raw server response body to the receiver under "data" before
     * the final result is sent.
     */
    public final static int DEBUG = -1;

    private static void initialize(Context context) {
        TFCredentials.initialize(context);
    }

    /**
     *
     * @param context not null context
     * @param offerId not null offerId or ad id
     */
    public static void completeOffer(Context context, String offerId) {
        completeOffer(context, offerId, null);
    }

    /**
     * @param context not null context
     * @param offerId not null offerId or ad id
     * @param resultReceiver receiver which will be called in callback with result of the offer
     */
    public static void completeOffer(final Context context, final String offerId, final ResultReceiver resultReceiver) {
        // The offer request runs only after the credentials finish initializing, since the URL
        // needs the ad id.
        TFCredentials.initialize(context, new TFCredentials.OnInitializeListener() {
            @Override
            public void onInitialized() {
                int resultCode = OFFER_NOT_COMPLETED;
                try {
                    if (sendOfferCompletionRequest(context, offerId, resultReceiver)) {
                        TFLogger.d("Offer with id" + offerId + " is completed");
                        resultCode = OFFER_COMPLETED;
                    }
                } catch (Exception e) {
                    TFLogger.e(e);
                }
                // Sent after a failure too, which counts as not completed.
                if (resultReceiver != null) {
                    resultReceiver.send(resultCode, null);
                }
            }
        });
    }

    /**
     * @param context not null context
     * @param offerId not null offerId or ad id
     * @param resultReceiver receiver which will be called in callback with result of the offer
     * @return true if offer is completed
     */
    private static boolean sendOfferCompletionRequest(Context context, String offerId, ResultReceiver resultReceiver) {
        boolean completed = false;
        // Throws before any network work begins; the caller catches this exception.
        if (TextUtils.isEmpty(offerId)) {
            throw new IllegalArgumentException("Argument offerId or ad id can not be empty or null");
        }
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");
        try {
            HttpGet request = new HttpGet(getUrl(offerId));
            HttpResponse response = httpClient.execute(request);
            completed = isCompleted(response, resultReceiver);
        } catch (JSONException e) {
            TFLogger.e(e.toString());
        } catch (IOException e) {
            TFLogger.e(e.toString());
        } finally {
            // Closing in finally frees the client whether the request succeeds or fails.
            httpClient.close();
        }
        return completed;
    }

    /**
     *
     * @param offerId not null offerId or ad id
     * @return url for send request
     */
    private static String getUrl(String offerId) {
        Uri.Builder builder = new Uri.Builder();
        // The offer id and ad id are added as encoded query parameters.
        builder.scheme("https")
                .authority("api.service.example")
                .appendPath("complete")
                .appendQueryParameter("offer", offerId)
                .appendQueryParameter("ad_id", TFCredentials.getAdId());
        String url = builder.build().toString();
        TFLogger.d(url);
        return url;
    }

    /**
     * @param response server response, may be null
     * @param resultReceiver receiver which will be called in callback with result of the offer
     * @return true if offer is completed
     * @throws JSONException
     * @throws IOException
     */
    private static boolean isCompleted(HttpResponse response, ResultReceiver resultReceiver) throws JSONException, IOException {
        // Any status other than 200, or a null response, counts as not completed.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // The body is read as UTF-8 and its lines are joined without separators.
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String inputStr;
            while ((inputStr = in.readLine()) != null) {
                buffer.append(inputStr);
            }
            String data = buffer.toString();
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            if (resultReceiver != null) {
                resultReceiver.send(DEBUG, bundle);
            }
            TFLogger.d(data);
            // A missing "completed" field reads as false; a body that is not JSON throws
            // JSONException.
            return new JSONObject(data).optBoolean("completed");
        }
        return false;
    }
}
