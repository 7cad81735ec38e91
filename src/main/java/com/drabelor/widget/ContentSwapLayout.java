/*
 * Extends SwapLayout with optional progress and error pages, inflated on demand and added as
 * full-size children after the content. Feature flags come from an attribute read in init and are
 * requested in onFinishInflate, after the XML children exist, so the added pages follow the
 * content in child order; requestFeature can also be called from code. showProgress and showError
 * switch to a page and throw if it was never requested.
 */
package com.drabelor.widget;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drabelor.R;

/**
 * A {@link SwapLayout} that is composed of a content view needed in the child and
 * a progress and error view specified here.
 */
public class ContentSwapLayout extends SwapLayout 
{
    /**
     * Bit flags, so the attribute may combine both: 3 requests progress and error.
     */
    public static final int FEATURE_PROGRESS = 0x00000001;
    public static final int FEATURE_ERROR = 0x00000002;

    private View mProgressView;
    private View mErrorView;
    private int mLayoutFeatures;

    public ContentSwapLayout(Context context) 
    {
        super(context);
        init(context, null);
    }

    public ContentSwapLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) 
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContentSwapLayout);
        // Index 0 is the first attribute of the ContentSwapLayout styleable; the default 0 means
        // no extra pages.
        mLayoutFeatures = a.getInt(0, 0);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.SwapLayout);
        // -1 marks an animator attribute that is absent, which triggers the fade default below.
        int inAnimatorId = a.getResourceId(0, -1);
        int outAnimatorId = a.getResourceId(1, -1);
        a.recycle();

        // Fall back to fading when no animators are specified.
        if (inAnimatorId == -1) 
        {
            setInAnimator(AnimatorInflater.loadAnimator(context, android.R.animator.fade_in));
        }
        if (outAnimatorId == -1) 
        {
            setOutAnimator(AnimatorInflater.loadAnimator(context, android.R.animator.fade_out));
        }
    }

    @Override
    protected void onFinishInflate() 
    {
        super.onFinishInflate();
        if ((mLayoutFeatures & FEATURE_PROGRESS) != 0) 
        {
            requestFeature(FEATURE_PROGRESS);
        }
        if ((mLayoutFeatures & FEATURE_ERROR) != 0) 
        {
            requestFeature(FEATURE_ERROR);
        }
    }

    public void requestFeature(int feature) 
    {
        // Create the progress and error views, set requested flags.
        switch (feature) 
        {
            case FEATURE_PROGRESS:
                // The null check makes repeat requests harmless, so each page is created at most
                // once.
                if (mProgressView == null) 
                {
                    mProgressView = inflateAndAddLayout(
                        R.id.content_swap_progress,
                        R.layout.progress);
                    setChildMinShowTime(mProgressView.getId(), 1500);
                }
                break;
            case FEATURE_ERROR:
                if (mErrorView == null) 
                {
                    mErrorView = inflateAndAddLayout(
                        R.id.content_swap_error,
                        R.layout.error);
                }
                break;
        }
    }

    public void showProgress() 
    {
        if (mProgressView == null) 
        {
            // Showing a page before its feature is requested fails fast rather than switching to a
            // missing child.
            throw new IllegalStateException("Progress view was not requested!");
        }
        show(mProgressView.getId());

        // Make sure the progress animation is started.
        ((SimpleIndeterminateProgressView) mProgressView.findViewById(R.id.loading))
            .startAnimation(false);
    }

    public void showError(@StringRes int errorMessage, OnClickListener onClickListener) 
    {
        if (mErrorView == null) 
        {
            throw new IllegalStateException("Error view was not requested!");
        }
        ((TextView) mErrorView.findViewById(R.id.message)).setText(errorMessage);
        mErrorView.setOnClickListener(onClickListener);
        show(mErrorView.getId());
    }

    private View inflateAndAddLayout(int viewId, @LayoutRes int layoutResId) 
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(layoutResId, this, false);
        // The fixed id replaces whatever id the layout declared, so show() can address the page by
        // the id passed from requestFeature.
        view.setId(viewId);
        // Appending at getChildCount() places the page after every current child.
        addView(view, getChildCount(), new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));
        return view;
    }
}
