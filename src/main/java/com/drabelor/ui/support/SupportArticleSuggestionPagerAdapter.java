/*
 * Feeds suggested articles to a ViewPager, creating one SupportArticleSuggestionPageFragment per
 * position from its list. add and addAll insert at the front, so newer articles come first and
 * existing ones shift right: list [A] after addAll([B, C]) is [B, C, A]. Changes to the list show
 * only after the caller runs notifyDataSetChanged.
 */
package com.drabelor.ui.support;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.drabelor.data.SFHelpArticle;

import java.util.ArrayList;
import java.util.List;

public class SupportArticleSuggestionPagerAdapter extends FragmentStatePagerAdapter {
    private final List<SFHelpArticle> mArticles = new ArrayList<>();

    public SupportArticleSuggestionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built for each request; a position outside the list makes getArticle
        // throw IndexOutOfBoundsException.
        return SupportArticleSuggestionPageFragment.newInstance(getArticle(position));
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    public void add(SFHelpArticle article) {
        mArticles.add(0, article);
    }

    public void addAll(List<SFHelpArticle> article) {
        mArticles.addAll(0, article);
    }

    public void clear() {
        mArticles.clear();
    }

    public SFHelpArticle getArticle(int position) {
        return mArticles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        SupportArticleSuggestionPageFragment fragment = (SupportArticleSuggestionPageFragment) object;
        // Inserts at the front shift every page and removed articles leave the list, so each page
        // returns POSITION_NONE and is recreated for its current position after
        // notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }
}
