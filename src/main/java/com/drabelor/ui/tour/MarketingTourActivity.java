/*
 * Runs a swipeable marketing tour in which the wallpaper color and pattern, header title, status
 * bar color and footer are blended frame by frame as the user drags between pages. A process-wide
 * page list is assembled once from three static groups. onCreate then precomputes each page's
 * color, darkened color and decoded pattern bitmap before inflating and binding the layout. The
 * pager adapter supplies one fragment per page, and the inner page-change listener reads those
 * caches by page index on every scroll callback, so cache order must match sTourPages. Footer
 * buttons jump to the second page or open the sign-in or sign-up screens.
 */
package com.drabelor.ui.tour;

import android.animation.ArgbEvaluator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.ui.BaseFragmentActivity;
import com.drabelor.ui.SignInActivity;
import com.drabelor.ui.onboarding.SignUpActivity;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.RandomUtils;
import com.drabelor.widget.MarketingTourWallpaperView;
import com.drabelor.widget.ViewPagerIndicatorView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class MarketingTourActivity extends BaseFragmentActivity {
    /**
     * Lower bound checked in onCreate. The assembled list has five pages: all three from group one
     * plus one each from groups two and three.
     */
    private static final int MIN_PAGE_COUNT = 3;

    private static final boolean SHOW_ALL_TOUR_PAGES = false;

    /**
     * Candidate pages. Group one is always shown, in this order, while groups two and three each
     * contribute one random page. A page's index in sTourPages is the index used by every per-page
     * cache and pager callback.
     */
    private static List<MarketingTourPage> sTourPagesGroup1 = new ArrayList<>();
    private static List<MarketingTourPage> sTourPagesGroup2;
    private static List<MarketingTourPage> sTourPagesGroup3;
    /**
     * Shared by all instances and filled only once per process by populateTourPages, so every tour
     * in that process shows the same random picks.
     */
    private static List<MarketingTourPage> sTourPages;

    @Bind(R.id.wallpaper)
    protected MarketingTourWallpaperView mWallpaperView;

    @Bind(R.id.masthead_group)
    protected ViewGroup mMastheadViewGroup;

    @Bind(R.id.primary_header)
    protected TextView mPrimaryHeaderView;

    @Bind(R.id.view_pager_indicator)
    protected ViewPagerIndicatorView mViewPagerIndicatorView;

    @Bind(R.id.view_pager)
    protected ViewPager mViewPager;

    @Bind(R.id.footer_group)
    protected ViewGroup mFooterViewGroup;

    @Bind(R.id.footer_group_start)
    protected ViewGroup mFooterViewGroupStart;

    @Bind(R.id.footer_group_end)
    protected ViewGroup mFooterViewGroupEnd;

    private MarketingTourPagerAdapter mViewPagerAdapter;
    /**
     * Parallel to sTourPages: index i holds the resolved color of page i.
     */
    private List<Integer> mTourPagesColorCache = new ArrayList<>();
    /**
     * The same colors with HSV value lowered by 0.1, used for the status bar and the task
     * description.
     */
    private List<Integer> mTourPagesDarkColorCache = new ArrayList<>();
    /**
     * Keyed by pattern resource id rather than by page index, so the comments and support pages,
     * which use the same pattern, share one entry.
     */
    private HashMap<Integer, Bitmap> mTourPagesBitmapCache = new HashMap<>();

    static {
        sTourPagesGroup1.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_blue)
                .setTitleResId(R.string.marketing_page_title_card)
                .setPatternResId(R.drawable.marketing_tour_intro_pattern)
                .setLayoutResId(R.layout.marketing_tour_intro_fragment)
                .setAnalyticsTag("Card")
                .build()
        );

        sTourPagesGroup1.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_faded_blue)
                .setTitleResId(R.string.marketing_page_title_goals)
                .setPatternResId(R.drawable.marketing_tour_goals_pattern)
                .setLayoutResId(R.layout.marketing_tour_goals_fragment)
                .setAnalyticsTag("Goals")
                .build()
        );

        sTourPagesGroup1.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_mint)
                .setTitleResId(R.string.marketing_page_title_move_money)
                .setPatternResId(R.drawable.marketing_tour_move_money_pattern)
                .setLayoutResId(R.layout.marketing_tour_move_money_fragment)
                .setAnalyticsTag("MoveMoney")
                .build()
        );

        sTourPagesGroup2 = new ArrayList<>();

        sTourPagesGroup2.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_bright_green)
                .setTitleResId(R.string.marketing_page_title_transaction_detail)
                .setPatternResId(R.drawable.marketing_tour_spending_pattern)
                .setLayoutResId(R.layout.marketing_tour_transaction_detail_fragment)
                .setAnalyticsTag("TransactionDetail")
                .build()
        );

        sTourPagesGroup2.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_orange)
                .setTitleResId(R.string.marketing_page_title_safe_to_spend)
                .setPatternResId(R.drawable.marketing_tour_sts_pattern)
                .setLayoutResId(R.layout.marketing_tour_safe_to_spend_fragment)
                .setAnalyticsTag("SafeToSpend")
                .build()
        );

        sTourPagesGroup2.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_red)
                .setTitleResId(R.string.marketing_page_title_support)
                .setPatternResId(R.drawable.marketing_tour_support_pattern)
                .setLayoutResId(R.layout.marketing_tour_support_fragment)
                .setAnalyticsTag("Support")
                .build()
        );

        sTourPagesGroup2.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_purple)
                .setTitleResId(R.string.marketing_page_title_security)
                .setPatternResId(R.drawable.marketing_tour_security_pattern)
                .setLayoutResId(R.layout.marketing_tour_security_fragment)
                .setAnalyticsTag("BlockCard")
                .build()
        );

        sTourPagesGroup3 = new ArrayList<>();

        sTourPagesGroup3.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.simple_blue_dark)
                .setTitleResId(R.string.marketing_page_title_comments)
                .setPatternResId(R.drawable.marketing_tour_support_pattern)
                .setLayoutResId(R.layout.marketing_tour_comments_fragment)
                .setAnalyticsTag("Comments")
                .build()
        );

        // Built without a pattern, so its pattern id stays 0 and tweenWallpaper shows no pattern
        // behind it.
        sTourPagesGroup3.add(new MarketingTourPage.Builder()
                .setColorResId(R.color.goals_blue)
                .setTitleResId(R.string.marketing_page_title_no_fees)
                .setLayoutResId(R.layout.marketing_tour_no_fees_fragment)
                .setAnalyticsTag("NoFees")
                .build()
        );

        sTourPages = new ArrayList<>();
    }

    @Override
    protected int getTaskDescriptionColor(Resources r) {
        // Uses the current page's darkened color once the pager is bound and the caches are
        // filled. Calls made before that fall back to goals blue.
        return mViewPager != null && !mTourPagesDarkColorCache.isEmpty()
                ? mTourPagesDarkColorCache.get(mViewPager.getCurrentItem())
                : r.getColor(R.color.goals_blue);
    }

    @Override
    protected boolean requestTranslucentStatusFlags() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page list must exist before the size check and the cache build below, because both
        // iterate it.
        populateTourPages();

        if (MIN_PAGE_COUNT > sTourPages.size()) {
            throw new IllegalStateException(String.format(Locale.US, "sTourPages requires at least %s pages!", MIN_PAGE_COUNT));
        }

        // Done before the pager and listener are created, because the listener indexes these
        // caches on its first callback.
        populateTourCache(getResources());

        setContentView(R.layout.marketing_tour);

        // Fills the @Bind fields and @OnClick handlers through the generated binder. This needs
        // the layout set just above.
        ButterKnife.bind(this);

        // The masthead is shown only when CompatibilityUtils reports a screen height of at least
        // 540, and is removed from layout otherwise.
        if (CompatibilityUtils.isScreenHeightAtLeast(this, 540)) {
            mMastheadViewGroup.setVisibility(View.VISIBLE);
        } else {
            mMastheadViewGroup.setVisibility(View.GONE);
        }

        // The adapter copies sTourPages, so the page count is fixed from here on. The listener
        // must be created after binding, because its constructor touches mPrimaryHeaderView.
        mViewPagerAdapter = new MarketingTourPagerAdapter(getSupportFragmentManager(), sTourPages);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new MarketingTourOnPageChangeListener());
        mViewPagerIndicatorView.setCount(mViewPagerAdapter.getCount());
    }

    private void populateTourPages() {
        // The isEmpty guard makes this a one-time fill per process. Without it, each new activity
        // would append five more pages to the shared list.
        if (sTourPages.isEmpty()) {
            sTourPages.addAll(sTourPagesGroup1);
            sTourPages.add(RandomUtils.getRand(sTourPagesGroup2));
            sTourPages.add(RandomUtils.getRand(sTourPagesGroup3));
        }
    }

    private void populateTourCache(Resources r) {
        // The caches are instance fields, so each new activity starts empty and rebuilds them
        // here. The loops walk sTourPages in the same order, so index i in the color lists refers
        // to page i.
        if (mTourPagesColorCache.isEmpty() ||
            mTourPagesBitmapCache.isEmpty()) {

            // Cache colors
            for (MarketingTourPage tourPage : sTourPages) {
                mTourPagesColorCache.add(r.getColor(tourPage.getColorResId()));
            }

            float[] hsv = new float[3];
            for (MarketingTourPage tourPage : sTourPages) {
                Color.colorToHSV(r.getColor(tourPage.getColorResId()), hsv);
                // Darkens by lowering the HSV value only. For example, a value of 0.8 becomes 0.7
                // while hue and saturation are unchanged.
                hsv[2] -= 0.1f;
                mTourPagesDarkColorCache.add(Color.HSVToColor(hsv));
            }

            // Cache bitmaps
            for (MarketingTourPage tourPage : sTourPages) {
                int patternResId = tourPage.getPatternResId();
                Bitmap bitmap = BitmapFactory.decodeResource(r, patternResId);
                // A later page with the same pattern id overwrites the earlier entry. A page with
                // pattern id 0 is also stored, under key 0, but tweenWallpaper never reads it
                // because it skips ids that are not positive.
                mTourPagesBitmapCache.put(patternResId, bitmap);
            }
        }
    }

    @OnClick(R.id.sign_in_button)
    protected void onSignInButtonClick() {
        startActivity(new Intent(this, SignInActivity.class));
    }

    @OnClick(R.id.get_started_button)
    protected void onGetStartedButtonClick() {
        // Moves the pager to index 1, the page after the intro page.
        mViewPager.setCurrentItem(1);
    }

    @OnClick(R.id.get_simple_button)
    protected void onGetSimpleButtonClick() {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    /**
     * Keeps its own copy of the page list. FragmentPagerAdapter calls getItem only when the
     * FragmentManager holds no fragment for that position, so a new fragment is built once per
     * position.
     */
    private static final class MarketingTourPagerAdapter extends FragmentPagerAdapter {

        private final List<MarketingTourPage> mPages;

        public MarketingTourPagerAdapter(FragmentManager fm, List<MarketingTourPage> pages) {
            super(fm);
            mPages = new ArrayList<>(pages);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return MarketingTourPageFragment.newInstance(getPage(position));
        }

        public MarketingTourPage getPage(int position) {
            return mPages.get(position);
        }
    }

    /**
     * Turns drag progress into visual transitions. position is the page on the left of the drag,
     * and positionOffset is the fraction moved toward position + 1, so each tween blends page
     * position with the next page.
     */
    private class MarketingTourOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final ArgbEvaluator mColorTweener;
        /**
         * Title id currently shown. It starts at 0, so the first scroll always sets the text, and
         * later frames skip setText while the title is unchanged.
         */
        private int mPrimaryHeaderViewTextResId;

        /**
         * Text and pattern fade out over offsets 0 to 0.45, stay invisible up to 0.55, then fade
         * back in. This leaves an invisible window around 0.5 in which the content is swapped.
         */
        private static final float TEXT_FADE_CUTOFF_LOW = 0.45f;
        private static final float TEXT_FADE_CUTOFF_HIGH = 0.55f;

        public MarketingTourOnPageChangeListener() {
            mColorTweener = new ArgbEvaluator();
            // A hardware layer lets the header's per-frame alpha changes be drawn from a cached
            // layer.
            mPrimaryHeaderView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        /**
         * Offset 0.225 gives 1 - 0.225/0.45 = 0.5, offset 0.775 gives (0.775 - 0.55)/0.45 = 0.5,
         * and offset 0.5 gives 0. The fade-in can divide by the low cutoff because 1 - 0.55 equals
         * 0.45, so alpha reaches 1 as the offset nears 1.
         */
        private float getAlphaForOffset(float positionOffset) {
            if (positionOffset < TEXT_FADE_CUTOFF_LOW) { // Fade out
                return 1 - positionOffset / TEXT_FADE_CUTOFF_LOW;
            } else if (positionOffset > TEXT_FADE_CUTOFF_HIGH) { // Fade In
                return (positionOffset - TEXT_FADE_CUTOFF_HIGH) / TEXT_FADE_CUTOFF_LOW;
            } else {
                return 0f;
            }
        }

        private void tweenHeaderText(int position, float positionOffset, float alpha) {
            int newTitleResId;
            // The title switches at 0.5, which lies inside the zero-alpha band, so the change
            // happens while the header is invisible.
            if (positionOffset < 0.5f) {
                newTitleResId = sTourPages.get(position).getTitleResId();
            } else {
                newTitleResId = sTourPages.get(position + 1).getTitleResId();
            }

            if (newTitleResId != mPrimaryHeaderViewTextResId) {
                mPrimaryHeaderView.setText(newTitleResId);
                mPrimaryHeaderViewTextResId = newTitleResId;
            }

            mPrimaryHeaderView.setAlpha(alpha);
        }

        private void tweenStatusBar(int position, float positionOffset) {
            // Window.setStatusBarColor exists only from Lollipop on, so older devices skip the
            // blend. Reading position + 1 relies on onPageScrolled calling this only when a next
            // page exists.
            if (!CompatibilityUtils.isLessThan(LOLLIPOP)) {
                int currentDarkColor = mTourPagesDarkColorCache.get(position);
                int nextDarkColor = mTourPagesDarkColorCache.get(position + 1);
                // ArgbEvaluator blends the two dark colors by offset: 0 gives the current page's
                // color, and values toward 1 approach the next page's.
                int newDarkColor = (Integer) mColorTweener.evaluate(positionOffset, currentDarkColor, nextDarkColor);
                setStatusBarColor(newDarkColor);
            }
        }

        private void tweenWallpaper(int position, float positionOffset, float alpha) {
            int currentColor = mTourPagesColorCache.get(position);
            int nextColor = mTourPagesColorCache.get(position + 1);
            int newWallpaperColor = (Integer) mColorTweener.evaluate(positionOffset, currentColor, nextColor);
            mWallpaperView.setWallpaperColor(newWallpaperColor);
            // Pattern alpha scales from 0 to 38 with the fade alpha. At alpha 0.5 it is (int) 19.0
            // = 19.
            mWallpaperView.setWallpaperPatternAlpha((int) (38.0f * alpha));

            int newPatternResId;
            if (positionOffset < 0.5f) {
                newPatternResId = sTourPages.get(position).getPatternResId();
            } else {
                newPatternResId = sTourPages.get(position + 1).getPatternResId();
            }

            // Pattern id 0 means the page was built without a pattern, so the pattern is cleared
            // instead of being looked up in the cache.
            if (newPatternResId > 0) {
                mWallpaperView.setWallpaperPattern(mTourPagesBitmapCache.get(newPatternResId));
            } else {
                mWallpaperView.setWallpaperPattern(null);
            }

            mWallpaperView.invalidate();
        }

        private void tweenFooter(int position, float positionOffset) {
            final int footerSize = mFooterViewGroup.getHeight();

            // Leaving the first page slides the footer down by the drag fraction. With a 200px
            // footer at offset 0.25, translationY is 50.
            if (0 == position) {
                mFooterViewGroup.setTranslationY(footerSize * positionOffset);

                mFooterViewGroupStart.setVisibility(View.VISIBLE);
                mFooterViewGroupEnd.setVisibility(View.GONE);
            } else if (mViewPagerAdapter.getCount() - 2 == position
                    && positionOffset > 0) {
                // Moving from the second-to-last page toward the last slides the end footer back
                // up, from full height to 0. Offset 0 is excluded, so resting on this page falls
                // through to the last branch.
                mFooterViewGroup.setTranslationY((1 - positionOffset) * footerSize);

                mFooterViewGroupStart.setVisibility(View.GONE);
                mFooterViewGroupEnd.setVisibility(View.VISIBLE);
            } else if (mViewPagerAdapter.getCount() - 1 == position) {
                // Resting on the last page keeps the end footer in place.
                mFooterViewGroup.setTranslationY(0);

                mFooterViewGroupStart.setVisibility(View.GONE);
                mFooterViewGroupEnd.setVisibility(View.VISIBLE);
            } else {
                // Any other page hides both footer halves.
                mFooterViewGroup.setTranslationY(0);

                mFooterViewGroupStart.setVisibility(View.GONE);
                mFooterViewGroupEnd.setVisibility(View.GONE);
            }
        }

        @TargetApi(LOLLIPOP)
        private void setStatusBarColor(int color) {
            // onPageSelected calls this directly, so the version check is made here as well.
            if (!CompatibilityUtils.isLessThan(LOLLIPOP)) {
                getWindow().setStatusBarColor(color);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Negative positions are ignored, so the list lookups below never receive a negative
            // index.
            if (position < 0) {
                return;
            }

            // Tweens that read position + 1 run only when a next page exists. On the last page,
            // only the footer is updated.
            if (position < mViewPagerAdapter.getCount() - 1) {
                final float newAlpha = getAlphaForOffset(positionOffset);

                tweenHeaderText(position, positionOffset, newAlpha);
                tweenWallpaper(position, positionOffset, newAlpha);
                tweenStatusBar(position, positionOffset);
            }

            tweenFooter(position, positionOffset);
        }

        @Override
        @TargetApi(LOLLIPOP)
        public void onPageSelected(int position) {
            // Keeps the indicator in step with the selection, then reports a Tour screen event
            // carrying the page's analytics tag and index.
            mViewPagerIndicatorView.setPosition(position);

            MarketingTourPage page = mViewPagerAdapter.getPage(position);
            Analytics.with(MarketingTourActivity.this).screen(
                    "",
                    "Tour",
                    new Properties()
                            .putValue("screen", page.getAnalyticsTag())
                            .putValue("position", position));

            onCreateTaskDescription();
            // Sets the selected page's dark color directly, so the final status bar color matches
            // the page even if no scroll callback ran for it.
            setStatusBarColor(mTourPagesDarkColorCache.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    }
}
