/*
 * Shows the offerwall page in a WebView that fills the activity. onCreate reads the action-bar
 * extras set by TFOfferwallSDK and refuses to run before the SDK is initialized. It then shows a
 * progress dialog and loads a URL built from the SDK's static settings and the cached ad id. Links
 * with the custom scheme go to an external viewer as http, and the dialog closes once loading
 * passes LIMIT percent or the activity pauses.
 */
package com.calredor.offerwall.publisher;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calredor.offerwall.common.TFCredentials;
import com.calredor.offerwall.common.TFLogger;

/**
 * Main activity with webview screen
 */
public class TFOfferwallActivity extends ActionBarActivity {
    /**
     * Serves both as the limit query value and as the load-progress percent that closes the
     * dialog.
     */
    private static final int LIMIT = 50;
    private static final int OFFSET = 0;

    /**
     * Set to null after dismissal, so the progress callback and onPause each dismiss it at most
     * once.
     */
    private ProgressDialog mProgressDialog;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get extras from calling intent
        Intent intent = getIntent();
        // Missing extras give no action bar and a null title.
        boolean showActionBar = intent.getBooleanExtra(TFOfferwallSDK.SHOW_ACTIONBAR, false);
        String title = intent.getStringExtra(TFOfferwallSDK.TITLE);

        if (showActionBar) {
            // Window features must be requested before any content is set, and getWebView sets the
            // content later, so this comes first.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = getSupportActionBar();
            initActionBar(actionBar, title);
        } else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // The check runs after the feature request but before the dialog and WebView are created,
        // so nothing loads without publisher settings.
        if (!TFOfferwallSDK.isInitialized()) {
            throw new IllegalStateException("First you have to initialize SDK settings" +
                    " with TFOfferwallSDK.initialize(...) method");
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
        mWebView = getWebView();
        mWebView.loadUrl(getUrl());
    }

    private void initActionBar(ActionBar actionBar, String title) {
        // The support action bar can be null, in which case neither the up arrow nor the title is
        // applied.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    private WebView getWebView() {
        final WebView webView = new WebView(getApplicationContext());
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            String TF_SCHEMA = "extlink://";
            String HTTP_SCHEMA = "http://";

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other URL itself.
                boolean result = false;

                // links with the custom schema are opened outside as plain http
                if (url.startsWith(TF_SCHEMA)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri data = Uri.parse(url.replace(TF_SCHEMA, HTTP_SCHEMA));
                    intent.setData(data);
                    startActivity(intent);
                    result = true;
                }

                return result;
            }
        });



        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The check is strictly above LIMIT: progress 50 keeps the dialog and 51 closes
                // it. The null check stops later progress calls from dismissing it again.
                if (progress > LIMIT && mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });

        return webView;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With no target and no country this gives an https offers URL with limit=50, offset=0, then
     * publisher, user and ad; country and age/sex are appended only when present.
     */
    private String getUrl() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("offers-api.example")
                .appendPath("offers")
                .appendQueryParameter("limit", getLimit())
                .appendQueryParameter("offset", getOffset())
                .appendQueryParameter("publisher", TFOfferwallSDK.getPublisherId())
                .appendQueryParameter("user", TFOfferwallSDK.getUserId())
                .appendQueryParameter("ad", TFCredentials.getAdId());

        if (!TextUtils.isEmpty(TFOfferwallSDK.getCountryCode())) {
            uriBuilder.appendQueryParameter("country", TFOfferwallSDK.getCountryCode());
        }

        TFOfferwallSDK.Target target = TFOfferwallSDK.getTarget();
        // isEmpty is true only when age and sex are both 0, so a target of age 0 and sex FEMALE
        // (0) adds no parameters.
        if (target != null && !target.isEmpty()) {
            uriBuilder.appendQueryParameter("age", Integer.toString(target.age))
                    .appendQueryParameter("sex", Integer.toString(target.sex));
        }

        String result = uriBuilder.build().toString();
        TFLogger.d("Offerwall opened with " + result);

        return result;
    }

    public String getLimit() {
        return Integer.toString(LIMIT);
    }

    public String getOffset() {
        return Integer.toString(OFFSET);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the dialog here keeps it from outliving the paused activity; a later load that
        // reaches the threshold finds null and does nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        mWebView.destroy();
        super.onDestroy();
    }
}
