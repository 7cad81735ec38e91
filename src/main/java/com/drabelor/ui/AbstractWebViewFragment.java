/*
 * A base fragment that inflates a layout holding a WebView, a spinner, a thin determinate progress
 * bar and an error panel, configures the WebView and then passes it to the subclass through
 * onCreateWebView. The mIsLoading flag decides whether the spinner or the WebView is shown, and it
 * is saved and restored together with the WebView's own state when the fragment is recreated.
 * ProgressWebChromeClient ends the loading state when a page reaches 100 percent, and the error
 * panel's button forwards to onRetryClicked. Subclasses drive the thin bar and the error panel
 * through setProgress and setErrorViewVisibility.
 */
package com.drabelor.ui;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.drabelor.R;
import com.drabelor.http.BaseApiClient;
import com.drabelor.widget.ThinProgressBar;

/**
 * An abstract fragment containing a WebView to display the specified URLs.
 */
public abstract class AbstractWebViewFragment extends Fragment {

    private static final String PARAM_IS_LOADING = "com.drabelor.extra.IS_LOADING";

    private WebView mWebView;
    private ProgressBar mProgressView;
    private ThinProgressBar mDeterminateProgressView;

    private View mErrorView;
    private Button mErrorButton;

    /**
     * Because this starts true, the first setLoading(true) call changes no views, so the starting
     * visibility comes from the layout.
     */
    private boolean mIsLoading = true;

    @TargetApi(19)
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_fragment, container, false);
        mWebView = (WebView) v.findViewById(R.id.webview);
        mProgressView = (ProgressBar) v.findViewById(R.id.loading);
        mDeterminateProgressView = (ThinProgressBar) v.findViewById(R.id.progress);
        mErrorView = v.findViewById(R.id.error);
        mErrorButton = (Button) v.findViewById(R.id.error_button);
        mErrorButton.setOnClickListener(mOnRetryClickedListener);

        // Disable file access.
        mWebView.getSettings().setAllowFileAccess(false);
        // Set the User Agent.
        mWebView.getSettings().setUserAgentString(BaseApiClient.getUserAgent());

        // This client is set before the subclass hook runs, so a subclass can replace it, but then
        // loading no longer ends by itself.
        mWebView.setWebChromeClient(new ProgressWebChromeClient());

        // Runs after the settings above, so a subclass can change or add to them.
        onCreateWebView(mWebView);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            // No state to restore; set the default loading state.
            setLoading(true);
        } else {
            // Restore the web view state.
            mWebView.restoreState(savedInstanceState);
            // Falls back to true when the key is absent, which keeps the spinner showing until
            // progress reaches 100.
            setLoading(savedInstanceState.getBoolean(PARAM_IS_LOADING, true));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_IS_LOADING, mIsLoading);
        // Writes the WebView's back/forward history into the same bundle that onActivityCreated
        // later passes to restoreState.
        mWebView.saveState(outState);
    }

    @Nullable
    protected WebView getWebView() {
        return mWebView;
    }

    protected boolean isLoading() {
        return mIsLoading;
    }

    protected void setLoading(boolean isLoading) {
        // Calls with an unchanged value do nothing, so visibility is only touched on a real change
        // of state.
        if (isLoading != mIsLoading) {
            mProgressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            mWebView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            mIsLoading = isLoading;
        }
    }

    protected void setProgress(int progress) {
        mDeterminateProgressView.setProgress(progress);

        // Exactly 100 fades the bar out, and any other value fades it back in; for example, 40
        // gives alpha 1.
        if (progress == 100) {
            mDeterminateProgressView.animate().alpha(0f);
        } else {
            mDeterminateProgressView.animate().alpha(1f);
        }
    }

    protected void setErrorViewVisibility(boolean isVisible) {
        if (isVisible) {
            // setLoading(false) shows the WebView, so the next line must hide it again to leave
            // only the error panel visible.
            setLoading(false);
            mWebView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
        } else {
            mErrorView.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    public boolean goBack() {
        // The null check covers calls made before onCreateView. A false result tells the caller
        // that no history step was taken.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public boolean goForward() {
        if (mWebView != null && mWebView.canGoForward()) {
            mWebView.goForward();
            return true;
        }
        return false;
    }

    protected abstract void onCreateWebView(@NonNull WebView webView);

    protected abstract void onRetryClicked();

    private View.OnClickListener mOnRetryClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRetryClicked();
        }
    };

    /**
     * A {@link WebChromeClient} that leaves the loading state once the page has fully loaded.
     */
    protected class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the exact value 100 ends loading; progress values below it leave the state as
            // it is.
            if (newProgress == 100) {
                setLoading(false);
            }
        }
    }
}
