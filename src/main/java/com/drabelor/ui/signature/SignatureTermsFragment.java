/*
 * Loads a fixed terms page into the WebView supplied by AbstractWebViewFragment and keeps later
 * link clicks out of that WebView. Load errors show the error view, and retry hides it and reloads
 * the same URL.
 */
package com.drabelor.ui.signature;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabelor.ui.AbstractWebViewFragment;
import com.drabelor.util.ActivityUtils;

public class SignatureTermsFragment extends AbstractWebViewFragment {

    private static final String SIGNATURE_TERMS_URL = "https://www.bank.example/signature-card-terms";

    public static SignatureTermsFragment newInstance() { return new SignatureTermsFragment(); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When nothing is loading, the WebView is rebuilt from the saved bundle instead of being
        // fetched again; otherwise the terms URL is requested.
        if (!isLoading()) {
            getWebView().restoreState(savedInstanceState);
        } else {
            getWebView().loadUrl(SIGNATURE_TERMS_URL);
        }
    }

    @Override
    protected void onCreateWebView(@NonNull WebView webView) {
        webView.setWebViewClient(mWebViewClient);
    }

    @Override
    protected void onRetryClicked() {
        setErrorViewVisibility(false);
        // Loading is set back to true before the reload, so link handling in the WebView stays in
        // place until loading is cleared again.
        setLoading(true);

        getWebView().loadUrl(SIGNATURE_TERMS_URL);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the terms have loaded, direct links to an installed
            // browsing app instead of this WebView.
            if (!isLoading()) {
                // Returning true stops the WebView from loading the link itself; returning false
                // below lets it load in place.
                ActivityUtils.startBrowser(getActivity(), Uri.parse(url));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setErrorViewVisibility(true);
        }
    };
}
