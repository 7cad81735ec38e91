/*
 * Scans edited text against a set of help keyword patterns and reports which keywords occur. The
 * listener is called only when the set of matched keywords differs from the set it was last given.
 * setKeywords replaces the keyword list, and afterTextChanged rescans the whole text on every
 * edit.
 */
package com.drabelor.widget;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;

import com.drabelor.data.SFHelpKeyword;
import com.drabelor.util.SFLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpKeywordsTextWatcher implements TextWatcher {

    private final List<SFHelpKeyword> mKeywords = new ArrayList<>();
    /**
     * Holds the set last passed to the listener, and is compared with each new scan.
     */
    private final List<SFHelpKeyword> mMatches = new ArrayList<>();
    private final Listener mListener;

    public HelpKeywordsTextWatcher(@NonNull Listener listener) {
        mListener = listener;
    }

    public void setKeywords(List<SFHelpKeyword> keywords) {
        mKeywords.clear();
        mKeywords.addAll(keywords);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void afterTextChanged(Editable s) {
        final List<SFHelpKeyword> matches = new ArrayList<>();
        final String text = s.toString();
        for (SFHelpKeyword keyword : mKeywords) {
            final Pattern p = keyword.getPattern();
            final Matcher m = p.matcher(text);
            // Every hit is logged, but a keyword is added only once however many times its pattern
            // matches.
            while (m.find()) {
                SFLog.i("Matched help keyword '%s' at position %s,%s!", m.group(), m.start(), m.end());
                if (!matches.contains(keyword)) {
                    matches.add(keyword);
                }
            }
        }
        // Because both lists are free of duplicates, equal size plus containsAll means the sets
        // are equal while order is ignored. Previous [A,B] against new [B,A] gives no callback,
        // and against new [A] the sizes differ, so the callback fires.
        if (matches.size() != mMatches.size() || !mMatches.containsAll(matches)) {
            mMatches.clear();
            mMatches.addAll(matches);
            mListener.onNewKeywordMatches(matches);
        }
    }

    public interface Listener {

        void onNewKeywordMatches(@NonNull List<SFHelpKeyword> keywords);

    }

}
