/*
 * Hosts a WebView page for ordering a GSM device, opened by POSTing the user's id and auth token.
 * onCreate wires the toolbar arrow to the same back handling and enables JavaScript with an "App"
 * bridge whose cancel() finishes the activity. The progress bar shows while a purchase page loads
 * and hides when any page finishes. Back steps through the WebView history before leaving the
 * activity.
 */
package com.welnelin.app.roamingdevice;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.welnelin.app.buycredits.PayloadEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGSMDeviceActivity extends AppCompatActivity {
    private WebView webView;
    ProgressBar progressBar;

    @Override
    public void onBackPressed() {
        // Back returns to earlier pages inside the web view first, and closes the activity only
        // when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_gsm_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressDialog);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages call App.cancel() to close this screen.
        webView.addJavascriptInterface(new WebAppInterface(this), "App");
        // Cached content is used when available, and the network otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.logDebug(Log.WARN, "OrderGSMDeviceActivity", "onPageFinished : " + url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLog.logDebug(Log.WARN, "OrderGSMDeviceActivity", "onPageStarted : " + url);

                // Only purchase pages show the bar, but every finished page hides it.
                if (url.contains("purchase-gsm-device")) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });

        // The POST body carries the subscriber id and auth token as JSON.
        String postData = null;
        try {
            JSONObject json = new JSONObject();
            json.put("subscriber", AppSharedPreferences.getUserId(this));
            json.put("auth_token", AppSharedPreferences.getAuthenticationToken(this));
            postData = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // With no body, nothing is posted and the web view stays empty.
            postData = null;
        }
        if (postData != null) {
            AppLog.logDebug(Log.INFO, "OrderGSMDeviceActivity", "postData prepared");
            // The JSON goes through PayloadEncoder in "BASE64" mode, and the resulting bytes
            // become the POST body.
            byte[] encodedData = PayloadEncoder.encode(postData, "BASE64");
            webView.postUrl("https://www.shop.example/buy-credit/purchase-gsm-device/", encodedData);
        }
    }

    public class WebAppInterface {
        Context context;

        WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void cancel() {
            // Finishes the outer activity rather than navigating back in the web view.
            OrderGSMDeviceActivity.this.finish();
        }
    }
}
