/*
 * Shows the sign-up web app in a WebView and authenticates its first page load with an invite
 * token. On resume the fragment registers on the event bus and asks SignUpManagerIntentService for
 * a token. The answer arrives as an InviteTokenCompleted or InviteTokenFailed event, and either
 * one is acted on only while a request is pending. A token triggers load, which requests
 * KICKFLIP_AUTH_URL with the token in a header. A failure or a WebView error shows the error view,
 * whose retry either reloads with the kept token or asks for a new one. The WebView client keeps
 * navigation under KICKFLIP_BASE_URL in the WebView, turns sign-out pages into an app sign-out and
 * opens every other link in a browser.
 */
package com.drabelor.ui.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabelor.SimpleApplication;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SignUpEvents;
import com.drabelor.service.SignUpManagerIntentService;
import com.drabelor.ui.AbstractWebViewFragment;
import com.drabelor.util.ActivityUtils;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment that presents the Kickflip sign-up web app.
 */
public class SignUpWebFragment extends AbstractWebViewFragment {

    private static final String KICKFLIP_DEV_BASE_URL = "https://onboarding-dev.service.example";
    private static final String KICKFLIP_PROD_BASE_URL = "https://onboarding.service.example";
    private static final String KANGAROO_DEV_BASE_URL = "https://web-dev.service.example";
    private static final String KANGAROO_PROD_BASE_URL = "https://web.service.example";

    /**
     * DEV builds use the dev hosts and every other flavour uses the production ones; the choice is
     * fixed once, when the class loads.
     */
    private static final String KICKFLIP_BASE_URL = SimpleApplication.isBuildFlavor(SimpleApplication.BuildFlavor.DEV) ?
        KICKFLIP_DEV_BASE_URL :
        KICKFLIP_PROD_BASE_URL;
    private static final String KANGAROO_BASE_URL = SimpleApplication.isBuildFlavor(SimpleApplication.BuildFlavor.DEV) ?
        KANGAROO_DEV_BASE_URL :
        KANGAROO_PROD_BASE_URL;

    private static final String KICKFLIP_AUTH_URL = KICKFLIP_BASE_URL + "/auth/token";
    /**
     * Sign-out pages, compared with equals in shouldOverrideUrlLoading, so a variant of one of
     * these URLs with a query string or a trailing slash does not match.
     */
    private static final List<String> SIGN_OUT_URLS = new ArrayList<>();

    static {
            SIGN_OUT_URLS.add(KANGAROO_BASE_URL + "/signin");
            SIGN_OUT_URLS.add(KANGAROO_BASE_URL + "/signed-out");
    }

    /** JS interface name registered with {@link WebView#addJavascriptInterface(Object, String)}. */
    private static final String JS_INTERFACE_NAME = "simple";

    /** User token header consumed by Kickflip. */
    private static final String HEADER_X_SIMPLE_AUTH_TOKEN = "X-Simple-Auth-Token";

    private static final String EXTRA_USER_ID = "com.drabelor.ui.extra.USER_ID";
    private static final String EXTRA_INVITE_TOKEN = "com.drabelor.ui.extra.INVITE_TOKEN";

    private String mInviteToken;
    private String mUserId;

    /**
     * True while this fragment is waiting on a token request; both bus handlers ignore their event
     * unless it is set, and each clears it once it acts.
     */
    private boolean mIsInviteTokenRequestPending;

    public SignUpWebFragment() {}

    public static SignUpWebFragment newInstance(@NonNull String userId) {
        SignUpWebFragment fragment = new SignUpWebFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreateWebView(@NonNull WebView webView) {
        // The web app needs JavaScript and DOM storage, and page scripts reach KickflipJsInterface
        // under the name in JS_INTERFACE_NAME.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Starts with the client that only ends the loading state; that client replaces itself
        // with the incremental one when the first page finishes.
        webView.setWebChromeClient(new InitialProgressWebChromeClient());
        webView.setWebViewClient(new KickflipWebViewClient());
        webView.addJavascriptInterface(new KickflipJsInterface(), JS_INTERFACE_NAME);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation the values come from the arguments, and since newInstance sets only
        // the user id, the token starts null and is filled when a token event arrives; after
        // recreation both come from the saved state.
        if (savedInstanceState == null) {
            mUserId = getArguments().getString(EXTRA_USER_ID);
            mInviteToken = getArguments().getString(EXTRA_INVITE_TOKEN);
        } else {
            mUserId = savedInstanceState.getString(EXTRA_USER_ID);
            mInviteToken = savedInstanceState.getString(EXTRA_INVITE_TOKEN);
        }

        Analytics.with(getActivity()).screen("", "SignUp");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration lasts from here until onPause, so token events posted while the fragment is
        // paused never reach it.
        BusProvider.getInstance().register(this);

        // Now that the activity is back in the foreground it is safe to load sign-up or show an error
        requestInviteToken();
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);

        // Passing true also removes the WebView's disk cache files, and this runs on every pause.
        getWebView().clearCache(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_USER_ID, mUserId);
        outState.putString(EXTRA_INVITE_TOKEN, mInviteToken);
    }

    @Override
    protected void onRetryClicked() {
        // The error view is hidden and loading is shown before either branch, so the new attempt
        // starts from the loading state.
        setErrorViewVisibility(false);
        setLoading(true);

        // If we already have an invite token load KICKFLIP_AUTH_URL else retry the invite token request
        if (TextUtils.isEmpty(mInviteToken)) {
            requestInviteToken();
        } else {
            load(mInviteToken);
        }
    }

    /*
    BUS LISTENER METHODS
     */

    @Subscribe
    public void onInviteTokenRequestCompleted(SignUpEvents.InviteTokenCompleted event) {
        if (mIsInviteTokenRequestPending) {
            mIsInviteTokenRequestPending = false;

            // The token is kept after loading so that a retry or a recreated fragment reuses it
            // instead of requesting another.
            String token = event.getToken();
            load(token);

            // Keep a reference to the current token in case of re-load caused by error
            mInviteToken = token;
        }
    }

    @Subscribe
    public void onInviteTokenRequestFailed(SignUpEvents.InviteTokenFailed event) {
        if (mIsInviteTokenRequestPending) {
            mIsInviteTokenRequestPending = false;
            setErrorViewVisibility(true);
        }
    }

    /*
    HELPER METHODS
     */

    private void load(@NonNull String inviteToken) {
        // The token is sent only as the HEADER_X_SIMPLE_AUTH_TOKEN header of this one request;
        // later navigations made by the page do not carry it.
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_X_SIMPLE_AUTH_TOKEN, inviteToken);
        getWebView().loadUrl(KICKFLIP_AUTH_URL, headers);
    }

    private void requestInviteToken() {
        // Reading the service's static pending state first lets a request started before a pause
        // or recreation count as this fragment's own instead of being sent twice. A new intent
        // goes out only when nothing is pending and no token is held; with a token already held
        // this method neither starts a request nor loads.
        mIsInviteTokenRequestPending = SignUpManagerIntentService.isInviteTokenRequestPending();
        if (!mIsInviteTokenRequestPending && TextUtils.isEmpty(mInviteToken)) {
            mIsInviteTokenRequestPending = true;

            Intent intent = new Intent(getActivity(), SignUpManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_TOKEN");
            intent.putExtra("com.drabelor.extra.USER_ID", mUserId);
            getActivity().startService(intent);
        }
    }

    /*
    CLASSES
     */

    private final class IncrementalProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 loading ends before setProgress(100) is reported; every other value only
            // updates the progress.
            if (newProgress == 100) {
                setLoading(false);
            }
            setProgress(newProgress);
        }
    }

    private final class InitialProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Because this client replaces itself, only the first complete load passes through it
            // and later pages report progress step by step.
            if (newProgress == 100) {
                setLoading(false);
                view.setWebChromeClient(new IncrementalProgressWebChromeClient());
            }
        }
    }

    private final class KickflipJsInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        @DebugLog
        public void logUserEvent(String event) {
            // Page JavaScript calls this to forward an event name to Analytics.
            Analytics.with(getActivity()).track(event);
        }

        @SuppressWarnings("unused")
        @DebugLog
        /* JS Interface */
        @JavascriptInterface
        public boolean supportsFileChooser() {
            // Tells the page that no file chooser is offered.
            return false;
        }

    }

    private final class KickflipWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any error reported here replaces the page with the error view; onRetryClicked is the
            // way back.
            setErrorViewVisibility(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts as handled, so the WebView loads a URL itself only when it starts with
            // KICKFLIP_BASE_URL. Sign-out URLs are checked first, by exact match. For example,
            // KICKFLIP_AUTH_URL stays in the WebView, while a link to any other host opens in the
            // browser.
            boolean shouldOverride = true;
            if (SIGN_OUT_URLS.contains(url)) {
                ActivityUtils.startSignOut(getActivity());
            } else if (url.startsWith(KICKFLIP_BASE_URL)) {
                shouldOverride = false;
            } else {
                ActivityUtils.startBrowser(getActivity(), Uri.parse(url));
            }
            return shouldOverride;
        }
    }
}
