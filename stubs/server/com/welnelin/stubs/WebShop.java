// Stand-in for the web shop's pages (https://www.shop.example/buy-credit/...): billing, which can't be had and takes
// no payment here. Whatever is posted to it, the shop's page ends the payment unpaid: it sends the WebView to the
// app's redirect address (ApiEndpoints.redirectUrl) with status "unpaid", so no credit is added anywhere. Robolectric's
// WebView loads no pages, so a test plays the page's part by handing this address to the screen's WebViewClient, as
// the page's navigation would.
package com.welnelin.stubs;

public final class WebShop {

    /** Where the shop's page sends the WebView when it ends: the app's redirect address, not paid. */
    public static final String UNPAID = "http://sip.example:8080/tp/rest/redirect?status=unpaid";

    private WebShop() {
    }
}
