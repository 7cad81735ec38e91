/*
 * Provides an abstract base fragment that places subclass content below a resizable header image
 * and a title bar that pins under the toolbar as the user scrolls. onCreateView inflates the shell
 * layout and binds its views. onViewCreated adds the subclass content and registers a scroll
 * callback and a global-layout listener. Every layout pass, and every header or subtitle change,
 * runs recomputeHeaderAndScrollingMetrics, which sizes the header, title background and content
 * margin and then replays the scroll callback to position everything. Header images load through
 * Picasso via a PicassoRunnable held back until the first layout; full images fade in through a
 * color-matrix animator set up in onActivityCreated.
 */
package com.drabelor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.graphics.AlphaSatColorMatrixEvaluator;
import com.drabelor.graphics.AlphaSatTransformation;
import com.drabelor.graphics.AnimateColorMatrixColorFilter;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.FadingToolbarHelper;
import com.drabelor.util.SFLog;
import com.drabelor.widget.ObservableScrollView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Super fragment for flexible header mechanics.  Implement
 * {@link #onCreateContentView(LayoutInflater, ViewGroup, Bundle)} to
 * create the primary content for this fragment.
 */
public abstract class FlexibleHeaderFragment extends Fragment
{
    /**
     * Width-to-height ratio of the full header, so a 1080 px wide container gives a header of
     * about 810 px before the two-thirds-of-scroll-view cap.
     */
    private static final float HEADER_ASPECT_RATIO = 1.3333334f;
    /**
     * Copied into mMaxHeaderElevation in onActivityCreated; the elevation block in onScrollChanged
     * runs only when that value is above zero.
     */
    private static final int MAX_HEADER_ELEVATION = 0;
    /**
     * Scales mTitleTopClearance into the gap-fill distance, e.g. a clearance of 100 px gives 150
     * px.
     */
    private static final float GAP_FILL_DISTANCE_MULTIPLIER = 1.5f;
    /**
     * Duration in milliseconds of the title background scale animation when the gap fill toggles.
     */
    private static final int GAP_FILL_DURATION = 250;
    /**
     * Passed to AlphaSatTransformation for placeholder header images only.
     */
    private static final float HEADER_INITIAL_TRANSFORM = 0.3f;
    /**
     * Duration in milliseconds of mHeaderFadeAnimator.
     */
    private static final int HEADER_TRANSFORM_DURATION = 1500;

    // PUB API METHODS

    protected Toolbar getToolbar()
    {
        return mToolbar;
    }

    /**
     * Reads the ImageView directly rather than mHasHeaderImage, so it reports whatever drawable is
     * currently displayed.
     */
    protected boolean hasHeaderImage()
    {
        if (mHeaderImage.getDrawable() != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Takes the placeholder path: Picasso loads straight into the ImageView with a transformation
     * and no fade. Any earlier pending load is replaced.
     */
    protected void setTemporaryHeaderImage(final Uri iconUri)
    {
        startPicassoRunnable(iconUri, true);
    }

    /**
     * Takes the full-image path through HeaderImageTarget, which fades disk or network images in.
     */
    protected void setHeaderImage(final Uri iconUri)
    {
        startPicassoRunnable(iconUri, false);
    }

    protected void clearHeaderImage()
    {
        // The flag is reset before recomputing so the header collapses back to mTitleTopClearance.
        mHasHeaderImage = false;
        mHeaderImage.setImageDrawable(null);
        recomputeHeaderAndScrollingMetrics();
    }

    /**
     * Hook for subclasses; isPlaceholder is true when called from the temporary-image path and
     * false from HeaderImageTarget.
     */
    protected void onHeaderImageLoaded(final Uri iconUri, final boolean isPlaceholder)
    {
    }

    /**
     * Hook for subclasses, called with the same isPlaceholder meaning as onHeaderImageLoaded.
     */
    protected void onHeaderImageFailed(final Uri iconUri, final boolean isPlaceholder)
    {
    }

    protected void showProgressBar()
    {
        mTitleProgressBar.setVisibility(View.VISIBLE);
        // The pivot sits at the bottom edge so the bar grows upward from it.
        mTitleProgressBar.setPivotY(mTitleProgressBar.getHeight());
        mTitleProgressBar.animate().cancel();
        // Clearing the listener removes the one installed by hideProgressBar, which would
        // otherwise set the bar INVISIBLE when this animation ends.
        mTitleProgressBar.animate()
                .scaleY(1.0f)
                .setListener(null)
                .start();
    }

    protected void hideProgressBar()
    {
        // Cancels any running show animation before shrinking, then hides the bar only once the
        // scale reaches zero.
        mTitleProgressBar.setPivotY(mTitleProgressBar.getHeight());
        mTitleProgressBar.animate().cancel();
        mTitleProgressBar.animate()
                .scaleY(0.0f)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(final Animator animation)
                    {
                        mTitleProgressBar.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    /**
     * Subclass hook bound to the header container; the binder debounces repeated clicks.
     */
    @OnClick(R.id.header_container)
    protected void onHeaderClick()
    {
    }

    @OnLongClick(R.id.header_container)
    protected boolean onHeaderLongClick()
    {
        // Returning false lets a long press still produce a click on release.
        return false;
    }

    protected void setTitle(final String title)
    {
        mTitle.setText(title);
    }

    protected void setTitle(final @StringRes int titleResId)
    {
        mTitle.setText(titleResId);
    }

    /**
     * A null or empty text hides the subtitle with GONE so it takes no space. The recompute
     * applies the current sizes now, and the next global layout pass picks up the changed title
     * height.
     */
    protected void setSubtitle(final String text)
    {
        mSubtitle.setText(text);
        if (TextUtils.isEmpty(text))
        {
            mSubtitle.setVisibility(View.GONE);
        }
        else
        {
            mSubtitle.setVisibility(View.VISIBLE);
        }

        recomputeHeaderAndScrollingMetrics();
    }

    protected void setSubtitle(final @StringRes int textResId)
    {
        // Delegates so the same empty-text visibility rule applies to resource strings.
        setSubtitle(getResources().getString(textResId));
    }

    protected boolean isContactFaceVisible()
    {
        return mContactFace.getVisibility() == View.VISIBLE;
    }

    protected void setContactFaceVisibility(final int visibility)
    {
        mContactFace.setVisibility(visibility);
    }

    /**
     * Needs mContactFaceImageTarget, which onViewCreated creates. The face view starts GONE, so
     * callers must also make it visible through setContactFaceVisibility.
     */
    protected void setContactId(final String contactId)
    {
        // Start the image loading into the view.
        Session session = SessionManager.getSession(getActivity());
        if (session == null)
        {
            // Without a session the face view is left unchanged.
            SFLog.w("Unable to set contact face image. Session is null!");
        }
        else
        {
            FaceHelper faceHelper = FaceHelper.getInstance(getActivity());
            final int sizeResId = R.dimen.detail_contact_face_size;

            // A square resize, center crop and circle crop produce a round face. With a Target,
            // Picasso passes the placeholder to onPrepareLoad, which is empty here; the default
            // face instead appears as the first layer of the cross-fade.
            faceHelper.loadContactFace(session.getId(), contactId, 1)
                    .resizeDimen(sizeResId, sizeResId)
                    .centerCrop()
                    .transform(CircleCropTransformation.getInstance())
                    .placeholder(R.drawable.face_default)
                    .noFade()
                    .into(mContactFaceImageTarget);
        }
    }

    @OnClick(R.id.title_container)
    protected void onTitleBarClick()
    {
    }

    @OnLongClick(R.id.title_container)
    protected boolean onTitleBarLongClick()
    {
        return false;
    }

    // MEMBERS

    private final AlphaSatColorMatrixEvaluator mAlphaSatColorMatrixEvaluator = new AlphaSatColorMatrixEvaluator();
    /**
     * The filter is built from the evaluator's color matrix, and both drive mHeaderFadeAnimator.
     */
    private final AnimateColorMatrixColorFilter mAnimateColorMatrixColorFilter = new AnimateColorMatrixColorFilter(mAlphaSatColorMatrixEvaluator.getColorMatrix());

    /**
     * Kept from onCreateView so onViewCreated can pass it to onCreateContentView.
     */
    private LayoutInflater mInflater;

    private int mMaxHeaderElevation;

    /**
     * Current header height in pixels: mTitleTopClearance without an image, or the full
     * aspect-ratio height with one.
     */
    private int mHeaderHeight;
    /**
     * Set when a header load succeeds and cleared by clearHeaderImage; it chooses between the
     * small and full header and turns gap-fill tracking on.
     */
    private boolean mHasHeaderImage;
    /**
     * True when the last full image came from Picasso's memory cache, so gap-fill changes are
     * applied without animation.
     */
    private boolean mSkipGapFillAnimation;
    private int mTitleHeight;
    private int mTitleTopClearance;
    /**
     * Becomes true at the first global layout; until then header image loads wait in
     * mPicassoRunnable.
     */
    private boolean mHasLayout;
    /**
     * Gap-fill state from the previous scroll event, compared so that the animation only starts on
     * a change.
     */
    private boolean mGapFillShown;

    /**
     * At most one pending load is kept; a later request before layout replaces an earlier one.
     */
    private PicassoRunnable mPicassoRunnable;

    /**
     * Held in a field so onPause can cancel it through Picasso.
     */
    private HeaderImageTarget mHeaderImageTarget;
    private ContactFaceImageTarget mContactFaceImageTarget;

    @Bind(R.id.scroll_view) protected ObservableScrollView mScrollView;
    @Bind(R.id.header_container) protected FrameLayout mHeaderContainer;
    @Bind(R.id.header_image) protected ImageView mHeaderImage;
    @Bind(R.id.header_background_protection) protected View mHeaderBackgroundProtection;
    @Bind(R.id.title_container) protected RelativeLayout mTitleContainer;
    @Bind(R.id.title_background) protected View mTitleBackground;
    @Bind(R.id.title_contents) protected View mTitleContents;
    @Bind(R.id.title_divider) protected View mTitleDivider;
    @Bind(R.id.title_progress_bar) protected View mTitleProgressBar;
    @Bind(R.id.toolbar) protected Toolbar mToolbar;
    @Bind(R.id.title) protected TextView mTitle;
    @Bind(R.id.subtitle) protected TextView mSubtitle;
    @Bind(R.id.contact_face) protected ImageView mContactFace;
    @Bind(R.id.content_container) protected FrameLayout mContentContainer;

    private FadingToolbarHelper mFadingToolbarHelper;

    private ObjectAnimator mHeaderFadeAnimator;

    // LISTENERS

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        // Runs on every layout pass until onDestroyView removes it, so size changes are always
        // recomputed. mHasLayout is set before the pending load runs and the runnable is cleared
        // so it fires only once.
        @Override
        public void onGlobalLayout()
        {
            recomputeHeaderAndScrollingMetrics();
            mFadingToolbarHelper.invalidateOptionsMenu();
            mHasLayout = true;

            if (mPicassoRunnable != null)
            {
                mPicassoRunnable.run();
                mPicassoRunnable = null;
            }
        }
    };

    private ObservableScrollView.Callbacks mScrollCallbacks = new ObservableScrollView.Callbacks()
    {
        // dx and dy are ignored and scrollY is read from the view, which lets
        // recomputeHeaderAndScrollingMetrics replay this with (0, 0).
        @Override
        public void onScrollChanged(final int dx, final int dy)
        {
            // Keep the title bottom-aligned.
            final int scrollY = mScrollView.getScrollY();
            // The title sits at the header's bottom until scrolling would carry it above
            // mTitleTopClearance, then it stays pinned there. With a header of 810 and clearance
            // of 100, scrollY 300 gives 810, while scrollY 800 gives 900.
            final float newTop = Math.max(mHeaderHeight, mTitleTopClearance + scrollY);
            mTitleContainer.setTranslationY(newTop);

            // Scale the title background from its bottom edge.
            mTitleBackground.setPivotY(mTitleHeight);
            final int gapFillDistance = (int) (mTitleTopClearance * GAP_FILL_DISTANCE_MULTIPLIER);
            boolean showGapFill;
            if (mHasHeaderImage)
            {
                // Show or hide the gap between the bottom of the header image and
                // the title bar as we scroll.
                showGapFill = scrollY > mHeaderHeight - gapFillDistance;
            }
            else
            {
                // Always show the gap fill when there's no header image.
                showGapFill = true;
            }

            float desiredBackgroundScaleY;
            if (showGapFill)
            {
                // Stretches the background by the gap distance plus one pixel, e.g. a title height
                // of 120 and a gap of 150 give (120 + 150 + 1) / 120 ≈ 2.26.
                desiredBackgroundScaleY = (mTitleHeight + gapFillDistance + 1) * 1.0f / mTitleHeight;
            }
            else
            {
                desiredBackgroundScaleY = 1.0f;
            }

            if (!mHasHeaderImage)
            {
                // Without a header image, apply the scale directly.
                mTitleBackground.setScaleY(desiredBackgroundScaleY);
            }

            // If the gap-fill state has changed, either animate the scale in/out or apply it
            // directly when the header image came from memory.
            else if (mGapFillShown != showGapFill)
            {
                if (mSkipGapFillAnimation)
                {
                    mTitleBackground.setScaleY(desiredBackgroundScaleY);
                }

                else
                {
                    mTitleBackground.animate()
                            .scaleY(desiredBackgroundScaleY)
                            .setInterpolator(new DecelerateInterpolator(2.0f))
                            .setDuration(GAP_FILL_DURATION)
                            .start();
                }
            }

            // Update the toolbar phase to match the gap-fill state.
            if (showGapFill)
            {
                // Phase 0 while the gap fill shows and 255 otherwise; 255 is also the starting
                // phase set in onActivityCreated.
                mFadingToolbarHelper.setPhase(0);
            }
            else
            {
                mFadingToolbarHelper.setPhase(255);
            }

            mGapFillShown = showGapFill;

            // The clearance check also keeps getProgress from throwing, since a clearance of 0
            // makes its min and max equal.
            if (mTitleTopClearance != 0 && mMaxHeaderElevation > 0)
            {
                // Get the fraction from scroll to where the title is at the top (ish) or where the
                // scroll is at the end of the header (ish). Clamp so that when there's over scroll,
                // the elevation remains constant.
                float elevationFactor = Math.min(Math.max(
                        getProgress(scrollY,
                                mHeaderHeight - mTitleTopClearance * 2,
                                mHeaderHeight - mTitleTopClearance
                        ), 0), 1);
                // Keep the title contents, divider and progress bar just above the background.
                final float elevation = elevationFactor * mMaxHeaderElevation;
                ViewCompat.setElevation(mTitleBackground, elevation);
                // The 0.1 offset keeps the title contents, divider and progress bar drawn above
                // the background at every elevation.
                ViewCompat.setElevation(mTitleContents, elevation + 0.1f);
                ViewCompat.setElevation(mTitleDivider, elevation + 0.1f);
                ViewCompat.setElevation(mTitleProgressBar, elevation + 0.1f);
            }

            // Move the header image at half the scroll speed.
            mHeaderImage.setTranslationY(scrollY * 0.5f);
            // The protection view moves by the full scroll offset, unlike the image's half rate.
            mHeaderBackgroundProtection.setTranslationY(scrollY);
        }
    };

    // METHODS

    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                                   @Nullable final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.flexible_header_fragment, container, false);
        mInflater = inflater;
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The container is only passed in for layout parameters; the returned view must have no
        // parent because addView throws if it already has one.
        final View contentView = onCreateContentView(mInflater, mContentContainer, savedInstanceState);
        mContentContainer.addView(contentView);

        mScrollView.addCallbacks(mScrollCallbacks);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        final ViewTreeObserver vto = mScrollView.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws, hence the check.
        if (vto.isAlive())
        {
            vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        // The contact face stays hidden until a subclass shows it.
        mContactFace.setVisibility(View.GONE);
        mContactFaceImageTarget = new ContactFaceImageTarget();
    }

    /**
     * Creates the toolbar helper and fade animator that the scroll callback, global layout
     * listener and HeaderImageTarget use.
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mMaxHeaderElevation = MAX_HEADER_ELEVATION;

        mFadingToolbarHelper = new FadingToolbarHelper(mToolbar);
        mFadingToolbarHelper.setPhase(255);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ab_up_light_transition));

        // With a single value, ObjectAnimator takes the start from the filter's current
        // colorMatrix property and animates it through the evaluator.
        mHeaderFadeAnimator = ObjectAnimator.ofObject(
                mAnimateColorMatrixColorFilter,
                "colorMatrix",
                mAlphaSatColorMatrixEvaluator,
                mAlphaSatColorMatrixEvaluator.getColorMatrix());

        mHeaderFadeAnimator.setDuration(HEADER_TRANSFORM_DURATION);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancelling the fade triggers its onAnimationCancel, which clears the listeners that
        // HeaderImageTarget added.
        mTitleProgressBar.animate().cancel();
        mTitleBackground.animate().cancel();
        mHeaderFadeAnimator.cancel();

        Picasso.with(getActivity()).cancelRequest(mHeaderImage);
        Picasso.with(getActivity()).cancelRequest(mHeaderImageTarget);
        Picasso.with(getActivity()).cancelRequest(mContactFaceImageTarget);
    }

    @Override
    public void onDestroyView()
    {
        // The observer is fetched before ButterKnife.unbind, which sets mScrollView to null.
        final ViewTreeObserver vto = mScrollView.getViewTreeObserver();
        if (vto.isAlive())
        {
            vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }

        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * container is mContentContainer; the base class adds the returned view itself.
     */
    public abstract View onCreateContentView(final LayoutInflater inflater, final ViewGroup container,
                                             final Bundle savedInstanceState);

    // INTERNAL METHODS

    private void startPicassoRunnable(final Uri iconUri, final boolean isPlaceHolder)
    {
        // Before the first layout the runnable only waits; the global layout listener runs it
        // later.
        mPicassoRunnable = new PicassoRunnable(iconUri, isPlaceHolder);

        if (mHasLayout)
        {
            mPicassoRunnable.run();
            mPicassoRunnable = null;
        }
    }

    private void recomputeHeaderAndScrollingMetrics()
    {
        final int toolbarHeight = mToolbar.getHeight();

        // Get the pixel value of vertical distance from scroll = 0 to where we should
        // "clear" the duplicated title.
        mTitleTopClearance = toolbarHeight - mTitleContents.getPaddingTop();
        mTitleHeight = mTitleContents.getHeight();

        // Default to the header being the height of the title bar.
        mHeaderHeight = mTitleTopClearance;

        // Container width over the aspect ratio, capped at two thirds of the scroll view height,
        // e.g. 1080 wide and 1000 high gives min(about 810, 666) = 666.
        int headerHeightFull = (int) (mHeaderContainer.getWidth() / HEADER_ASPECT_RATIO);
        headerHeightFull = Math.min(headerHeightFull, (mScrollView.getHeight() * 2 / 3));
        if (mHasHeaderImage)
        {
            // If there's a header image, make it most of the height of the screen.
            mHeaderHeight = headerHeightFull;
        }

        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        // Each layout-params change is applied only when the value differs, because
        // setLayoutParams requests a new layout, which would run this method again through the
        // global layout listener.
        if (params.height != mHeaderHeight)
        {
            params.height = mHeaderHeight;
            mHeaderContainer.setLayoutParams(params);
        }

        // The image keeps the full height even while the header container is collapsed to the
        // clearance.
        params = mHeaderImage.getLayoutParams();
        if (params.height != headerHeightFull)
        {
            params.height = headerHeightFull;
            mHeaderImage.setLayoutParams(params);
        }

        params = mTitleBackground.getLayoutParams();
        if (params.height != mTitleHeight)
        {
            params.height = mTitleHeight;
            mTitleBackground.setLayoutParams(params);
        }

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mContentContainer.getLayoutParams();
        // Content starts below the header and title, e.g. 810 + 120 = 930 px.
        if (mlp.topMargin != mTitleHeight + mHeaderHeight)
        {
            mlp.topMargin = mTitleHeight + mHeaderHeight;
            mContentContainer.setLayoutParams(mlp);
        }

        // Replays the scroll callback so positions, scales and the toolbar phase match the new
        // metrics.
        mScrollCallbacks.onScrollChanged(0, 0);
    }

    /**
     * Unclamped linear fraction of value between min and max; it is negative below min and above 1
     * past max. For example, value 660, min 610 and max 710 give 0.5.
     */
    private static float getProgress(final int value, final int min, final int max)
    {
        if (min == max)
        {
            throw new IllegalArgumentException("Max (" + max + ") cannot equal min (" + min + ")");
        }

        return (float) (value - min) / (float) (max - min);
    }

    /**
     * Handles the full, non-placeholder header load; its onBitmapLoaded chooses between fading the
     * image in and showing it directly.
     */
    private class HeaderImageTarget implements Target
    {
        private final Uri mImageUri;

        public HeaderImageTarget(final Uri imageUri)
        {
            this.mImageUri = imageUri;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom loadedFrom)
        {
            // The flag is set before recomputing so the header expands to its full height.
            mHasHeaderImage = true;
            mSkipGapFillAnimation = (loadedFrom == Picasso.LoadedFrom.MEMORY);

            recomputeHeaderAndScrollingMetrics();

            // Images from disk or network fade in; memory-cache hits are shown at once.
            if (loadedFrom == Picasso.LoadedFrom.DISK || loadedFrom == Picasso.LoadedFrom.NETWORK)
            {
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                mHeaderImage.setImageDrawable(drawable);
                // This drawable is kept around for the fader
                drawable.setColorFilter(mAnimateColorMatrixColorFilter.getColorFilter());

                // Reapplies the filter on each frame so the drawable follows the animated matrix.
                mHeaderFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation)
                    {
                        drawable.setColorFilter(mAnimateColorMatrixColorFilter.getColorFilter());
                    }
                });

                // Both callbacks strip the listeners from the shared animator, so listeners from
                // one load don't pile up on the next.
                mHeaderFadeAnimator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(final Animator animation)
                    {
                        mHeaderFadeAnimator.removeAllListeners();
                        mHeaderFadeAnimator.removeAllUpdateListeners();
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation)
                    {
                        mHeaderFadeAnimator.removeAllListeners();
                        mHeaderFadeAnimator.removeAllUpdateListeners();
                    }
                });

                mHeaderFadeAnimator.start();
                // Jumps 450 ms into the 1500 ms fade, skipping its first 30 percent of time.
                mHeaderFadeAnimator.setCurrentPlayTime(450L);
            }
            else
            {
                mHeaderImage.setImageBitmap(bitmap);
            }

            onHeaderImageLoaded(mImageUri, false);
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable)
        {
            // Failure leaves mHasHeaderImage as it was and only refreshes the layout.
            recomputeHeaderAndScrollingMetrics();
            onHeaderImageFailed(mImageUri, false);
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable)
        {
        }
    }

    private class PicassoRunnable implements Runnable
    {
        private final Uri mImageUri;
        private boolean mIsPlaceholder;

        public PicassoRunnable(final Uri imageUri, final boolean isPlaceHolder)
        {
            this.mImageUri = imageUri;
            this.mIsPlaceholder = isPlaceHolder;
        }

        @Override
        public void run()
        {
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            final DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            final int displayWidth = outMetrics.widthPixels;

            // A resize height of 0 tells Picasso to keep the aspect ratio at display width.
            // Placeholder success sets mHasHeaderImage but does not touch mSkipGapFillAnimation.
            if (mIsPlaceholder)
            {
                Picasso.with(getActivity())
                        .load(mImageUri)
                        .resize(displayWidth, 0)
                        .transform(new AlphaSatTransformation(getActivity(), HEADER_INITIAL_TRANSFORM))
                        .noFade()
                        .into(mHeaderImage, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                mHasHeaderImage = true;
                                recomputeHeaderAndScrollingMetrics();

                                onHeaderImageLoaded(mImageUri, true);
                            }

                            @Override
                            public void onError()
                            {
                                onHeaderImageFailed(mImageUri, true);
                            }
                        });
            }

            else
            {
                // Stored in a field so onPause can cancel the request.
                mHeaderImageTarget = new HeaderImageTarget(mImageUri);

                Picasso.with(getActivity())
                        .load(mImageUri)
                        .resize(displayWidth, 0)
                        .into(mHeaderImageTarget);
            }
        }
    }

    /**
     * Cross-fades from the default face to the loaded contact face over 200 ms, whatever the load
     * source.
     */
    private class ContactFaceImageTarget implements Target
    {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom loadedFrom)
        {
            final Drawable contactFaceBitmap = new BitmapDrawable(getResources(), bitmap);
            final Drawable defaultFaceDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.face_default);

            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                    defaultFaceDrawable,
                    contactFaceBitmap});
            mContactFace.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        }

        @Override
        public void onBitmapFailed(final Drawable drawable)
        {
        }

        @Override
        public void onPrepareLoad(final Drawable drawable)
        {
        }
    }
}
