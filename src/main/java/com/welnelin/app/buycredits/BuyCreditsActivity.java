/*
 * Loads the credit purchase page in a WebView by posting a JSON body with the subscriber id and
 * auth token, then watches navigation for the payment result. onCreate sets up the toolbar,
 * enables JavaScript, registers WebAppInterface under the name App and installs a WebViewClient.
 * That client shows the progress bar while pages load and sends any URL beginning with
 * ApiEndpoints.redirectUrl to handlePaymentResult instead of loading it. handlePaymentResult logs
 * an analytics event, asks BalanceFetcher for a new balance on success and shows an OkDialog whose
 * button closes the screen only after a paid result.
 */
package com.welnelin.app.buycredits;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Buy Credits screen: the web shop's credit page in a WebView, opened with the subscriber id and
 * auth token posted as the request body (as OrderGSMDeviceActivity does for the device page). The
 * shop ends a payment by sending the page to ApiEndpoints.redirectUrl with "status" and "amount";
 * only "success" counts as paid, and then the balance is fetched from the server again. The page
 * can close the screen through App.cancel().
 */
public class BuyCreditsActivity extends AppCompatActivity {
    private static final String TAG = "BuyCreditsActivity";
    private static final String SHOP_URL = "https://www.shop.example/buy-credit/";
    private WebView webView;
    ProgressBar progressBar;

    /**
     * Back steps through the page history first, so a visitor part way through the shop returns to
     * the previous page; the screen closes only when no earlier page is left.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.buy_credits_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        // The toolbar's up arrow goes through onBackPressed, so it also walks back through the web
        // history before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressDialog);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "App");
        // LOAD_NO_CACHE sends each load to the network, so the page is fetched anew on every
        // visit.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the redirect URL itself; every
                // other URL is loaded normally.
                if (url.startsWith(ApiEndpoints.redirectUrl)) {
                    handlePaymentResult(Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLog.logDebug(Log.WARN, TAG, "onPageStarted : " + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.logDebug(Log.WARN, TAG, "onPageFinished : " + url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // The Open event is logged once per onCreate; handlePaymentResult later logs a second
        // event under the same name with the outcome.
        Map<String, String> eventDetails = new HashMap<>();
        eventDetails.put("Action", "Open");
        AnalyticsTracker.logEvent("Buy Credits", eventDetails);

        String postData = null;
        try {
            JSONObject json = new JSONObject();
            json.put("subscriber", AppSharedPreferences.getUserId(this));
            json.put("auth_token", AppSharedPreferences.getAuthenticationToken(this));
            postData = json.toString();
        } catch (JSONException e) {
            AppLog.logWarning(5, TAG, e);
        }
        // If building the JSON fails, nothing is posted and the WebView stays empty.
        if (postData != null) {
            webView.postUrl(SHOP_URL, PayloadEncoder.encode(postData, "BASE64"));
        }
    }

    /**
     * The shop's answer: status "success" (with the amount paid) adds credit on the server, so the
     * balance is fetched again and the screen closes. Any other status leaves the balance as it
     * was.
     */
    private void handlePaymentResult(Uri result) {
        String status = result.getQueryParameter("status");
        String amount = result.getQueryParameter("amount");
        AppLog.logDebug(5, TAG, "payment status:" + status + " amount:" + amount);
        Map<String, String> eventDetails = new HashMap<>();
        // Final so the click listeners can capture it and dismiss the very dialog they belong to.
        final OkDialog dialog;
        // Both conditions are needed: "success" in any letter case counts, but a success without
        // an amount parameter goes to the failure branch.
        if ("success".equalsIgnoreCase(status) && amount != null) {
            eventDetails.put("Action", "Success");
            eventDetails.put("Amount", amount);
            new BalanceFetcher(this).fetchBalance();
            dialog = new OkDialog(this, getString(R.string.title_success), getString(R.string.buy_credits_success),
                    getString(R.string.ok));
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Only the paid branch finishes the screen; after the failure dialog the
                    // visitor stays on the page.
                    finish();
                }
            });
        } else {
            eventDetails.put("Action", "Failure");
            dialog = new OkDialog(this, getString(R.string.buy_credits_not_paid_title),
                    getString(R.string.buy_credits_not_paid), getString(R.string.ok));
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        AnalyticsTracker.logEvent("Buy Credits", eventDetails);
        dialog.show();
    }

    public class WebAppInterface {
        Context context;

        WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void cancel() {
            BuyCreditsActivity.this.finish();
        }
    }
}
