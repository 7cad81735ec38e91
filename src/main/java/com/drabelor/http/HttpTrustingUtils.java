package com.drabelor.http;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabelor.SimpleApplication;

import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Factories restricted to DEV builds. Each getter throws at runtime in any other flavor, so only
 * DEV-only code paths may call them.
 */
public class HttpTrustingUtils {

    private HttpTrustingUtils() {
    }

    /**
     * Returns a new {@code TrustingHostnameVerifier}.
     * <p/>
     * This hostname verifier WILL TRUST ANY certificates that are provided to it.
     * This method is restricted to DEV builds.
     */
    public static TrustingHostnameVerifier getTrustingHostnameVerifier() {
        // The flavor is checked on every call, so a non-DEV build fails as soon as this line is
        // reached, not at startup.
        if (!SimpleApplication.isBuildFlavor(SimpleApplication.BuildFlavor.DEV)) {
            throw new RuntimeException(String.format(
                    Locale.US,
                    "This is dangerous, do not call for %s builds!",
                    "prod"));
        }
        return new TrustingHostnameVerifier();
    }

    /**
     * Return a new {@code TrustingWebViewClient}.
     * <p/>
     * This web view client WILL TRUST ANY certificates that are provided to it.
     * This method is restricted to DEV builds.
     */
    public static TrustingWebViewClient getTrustingWebViewClient() {
        // The same flavor gate as the hostname verifier: any non-DEV flavor throws instead of
        // returning a client.
        if (!SimpleApplication.isBuildFlavor(SimpleApplication.BuildFlavor.DEV)) {
            throw new RuntimeException(String.format(
                    Locale.US,
                    "This is dangerous, do not use with %s builds!",
                    "prod"));
        }
        return new TrustingWebViewClient();
    }

    /**
     * Default {@code WebViewClient} that WILL TRUST ANY certificates.
     */
    private static class TrustingWebViewClient extends WebViewClient {

        /**
         * Ignores every SSL error by calling {@code proceed()} on the handler.
         *
         * @param view the web view that was trying to load the page
         * @param handler the handler
         * @param error the error that occured
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Proceeds on every SSL error, whatever its type, so the page load continues.
            handler.proceed();
        }

    }

    /**
     * Default {@code HostnameVerifier} that WILL TRUST ANY certificates.
     */
    private static class TrustingHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Accepts every hostname for every session.
            return true;
        }

    }

}
