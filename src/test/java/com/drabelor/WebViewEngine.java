package com.drabelor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabelor.http.BaseApiClientConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stands in for the device's WebView engine, which renders nothing here: each page a screen loads
 * is fetched when it is on the bank-API stand-in, and a page that answers is reported started, at
 * 100 % and finished. Any other host can't be reached from here (no lookup is tried), so its load
 * gets the error callback before the 100 %, as on a device without a way to that host. Declared for
 * every run in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    private static final long ROUND_TRIP_MS = 100;

    @RealObject
    private WebView mWebView;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        // The engine answers a network round trip after the call, as a device's does.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            boolean answered = fetch(url, headers);
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(mWebView, url, null);
                if (!answered) {
                    // What the platform's newer error callback hands on for a page's own load.
                    client.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
                }
            }
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(mWebView, 100);
            }
            if (client != null) {
                client.onPageFinished(mWebView, url);
            }
        }, ROUND_TRIP_MS);
    }

    /** Whether the page is on the stand-in and it answered, with the headers the load passed. */
    private static boolean fetch(String url, Map<String, String> headers) {
        String standIn = System.getProperty(BaseApiClientConfig.BASE_URI_PROPERTY);
        if (standIn == null || !url.startsWith(standIn)) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
