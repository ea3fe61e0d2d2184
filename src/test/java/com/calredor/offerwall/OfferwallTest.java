/*
 * Exercises the offerwall SDK as apps call it: a publisher initializes, waits for canShowOffers
 * and calls showOffers, and the started TFOfferwallActivity is built so its WebView URL, action
 * bar and link handling can be read. An advertiser's completeOffer is checked through a
 * ResultReceiver, including which threads deliver the results. TFOfferwallSDK keeps its target
 * statically, so each offers test sets one first.
 */
package com.calredor.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calredor.offerwall.advertizer.TFOfferSDK;
import com.calredor.offerwall.common.TFCredentials;
import com.calredor.offerwall.publisher.TFOfferwallActivity;
import com.calredor.offerwall.publisher.TFOfferwallSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.calredor.meow.ServerTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offerwall as a publisher's activity calls it. TFCredentials and TFOfferwallSDK are static,
 * so every test initializes them as it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    /**
     * Initializes the SDK from a publisher's activity, shows the offers and opens the activity
     * that showOffers started.
     */
    private static TFOfferwallActivity showOffers(boolean showActionBar, String title) {
        Activity publisher = Robolectric.buildActivity(Activity.class).setup().get();
        TFOfferwallSDK.initialize(publisher, "user-42", "publisher-7", () -> { });
        // initialize's callback is empty, so the test polls canShowOffers to know the SDK is
        // ready.
        waitUntil(TFOfferwallSDK::canShowOffers);
        TFOfferwallSDK.showOffers(publisher, showActionBar, title);
        // showOffers starts the activity from the publisher, so the publisher's shadow holds the
        // intent; it is then built into a live activity.
        Intent started = shadowOf(publisher).getNextStartedActivity();
        assertEquals(TFOfferwallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TFOfferwallActivity.class, started).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Expects the WebView as the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showOffersOpensTheOffersUrlUnderTheTitle() {
        TFOfferwallSDK.setTarget(new TFOfferwallSDK.Target().setAge(25).setSex(TFOfferwallSDK.Target.MALE));
        TFOfferwallActivity offerwall = showOffers(true, "Offers");

        Uri url = Uri.parse(shadowOf(webView(offerwall)).getLastLoadedUrl());
        assertEquals("offers-api.example", url.getHost());
        assertEquals("publisher-7", url.getQueryParameter("publisher"));
        assertEquals("user-42", url.getQueryParameter("user"));
        assertEquals(TFCredentials.getAdId(), url.getQueryParameter("ad"));
        assertFalse(url.getQueryParameter("ad").isEmpty());
        assertEquals("US", url.getQueryParameter("country"));
        assertEquals("25", url.getQueryParameter("age"));
        // Target age 25 and MALE appear as age=25 and sex=1.
        assertEquals("1", url.getQueryParameter("sex"));
        assertTrue(offerwall.getActionBar().isShowing());
        assertEquals("Offers", offerwall.getActionBar().getTitle());

        // An empty publisher id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> TFOfferwallSDK.initialize(offerwall, "user-42", "", null));
    }

    @Test
    public void emptyTargetIsLeftOutAndExtlinksOpenOutsideAsHttp() {
        TFOfferwallSDK.setTarget(new TFOfferwallSDK.Target());
        TFOfferwallActivity offerwall = showOffers(false, null);
        WebView webView = webView(offerwall);
        String offersUrl = shadowOf(webView).getLastLoadedUrl();
        Uri url = Uri.parse(offersUrl);
        // An empty target leaves age and sex out of the URL rather than sending them empty.
        assertNull(url.getQueryParameter("age"));
        assertNull(url.getQueryParameter("sex"));
        // With showActionBar false the activity has no action bar at all.
        assertNull(offerwall.getActionBar());

        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "extlink://shop.example/offer?id=3"));
        Intent outside = shadowOf(offerwall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://shop.example/offer?id=3", outside.getDataString());
        assertEquals(offersUrl, shadowOf(webView).getLastLoadedUrl());
        // An https link returns false and loads inside the WebView.
        assertFalse(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://offers-api.example/offer/3"));
    }

    @Test
    public void completeOfferTellsTheReceiverItWasNotCompletedAndItsThreadEnds() {
        Activity advertiser = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // With a null handler the receiver runs onReceiveResult on the sending thread, so the
        // lists record the SDK's delivering threads; both lists allow writes from them while the
        // test reads.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
                threads.add(Thread.currentThread());
            }
        };
        TFOfferSDK.completeOffer(advertiser, "offer-1", receiver);
        waitUntil(() -> !results.isEmpty());
        // An empty offer id is refused before any request
        TFOfferSDK.completeOffer(advertiser, "", receiver);
        waitUntil(() -> results.size() == 2);

        assertEquals(List.of(TFOfferSDK.OFFER_NOT_COMPLETED, TFOfferSDK.OFFER_NOT_COMPLETED), results);
        // Both delivering threads must end, so completeOffer leaves none running.
        waitUntil(() -> !threads.get(0).isAlive() && !threads.get(1).isAlive());
    }
}
