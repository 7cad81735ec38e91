package com.drabelor.ui.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.data.SFHelpArticle;
import com.drabelor.data.SFHelpKeyword;
import com.drabelor.widget.TypefaceSpan;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupportArticleSuggestionPageFragment extends Fragment {
    public static final String ARG_HELP_ARTICLE = "com.drabelor.arg.HELP_ARTICLE";

    @Bind(R.id.help_context) TextView mHelpContextTextView;

    @Bind(R.id.help_article) ViewGroup mHelpArticleView;
    @Bind(R.id.help_article_title) TextView mHelpArticleTitleTextView;
    @Bind(R.id.help_article_subtitle) TextView mHelpArticleSubtitleTextView;

    private SFHelpArticle mArticle;

    public static SupportArticleSuggestionPageFragment newInstance(@NonNull SFHelpArticle article) {
        SupportArticleSuggestionPageFragment fragment = new SupportArticleSuggestionPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_HELP_ARTICLE, article);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied here; the
        // fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.support_article_suggestion, null, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Both checks throw rather than show an empty page, so a fragment built with the
        // constructor instead of newInstance fails here.
        if (args == null) {
            throw new IllegalArgumentException("Missing required arguments!");
        }

        mArticle = args.getParcelable(ARG_HELP_ARTICLE);
        if (mArticle == null) {
            throw new IllegalArgumentException("Missing required article argument!");
        }

        mHelpContextTextView.setText(getHelpContextString(mArticle.getKeywords()));

        mHelpArticleTitleTextView.setText(mArticle.getName());
        // A null or empty subtitle is replaced by the article URL, so the second line is never
        // left blank.
        if (TextUtils.isEmpty(mArticle.getSubtitle())) {
            mHelpArticleSubtitleTextView.setText(mArticle.getUrl());
        } else {
            mHelpArticleSubtitleTextView.setText(mArticle.getSubtitle());
        }

        // The listener is set only after mArticle is assigned, because onClick reads it.
        mHelpArticleView.setOnClickListener(mOnArticleClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    public SFHelpArticle getArticle() {
        return mArticle;
    }

    private final View.OnClickListener mOnArticleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Track in segment
            Properties props = new Properties();
            props.put("articleId", mArticle.getId());
            props.put("articleUrl", mArticle.getUrl());
            // Keywords are joined with commas using each keyword's toString.
            props.put("keywords", StringUtils.join(mArticle.getKeywords(), ","));
            Analytics.with(getActivity()).track("SuggestedArticleTap", props);

            // Open the article in SupportArticlesActivity
            Uri parsed = Uri.parse(mArticle.getUrl());
            Uri uri = Uri.parse("simple://bank.example")
                    .buildUpon()
                    .path(parsed.getPath())
                    .build();

            Intent intent = new Intent(getActivity(), SupportArticlesActivity.class);
            intent.setData(uri);
            // The launching activity's intent travels along as an extra for the opened screen.
            intent.putExtra("com.drabelor.extras.PARENT_INTENT", getActivity().getIntent());
            startActivity(intent);
        }
    };

    /**
     * Formats support_help_context with the keywords joined by ", " and sets the medium typeface
     * from character 8 to the end; the offset is fixed, so the formatted text must be at least 8
     * characters long or setSpan throws.
     */
    private SpannableString getHelpContextString(List<SFHelpKeyword> keywords) {
        TypefaceSpan span = new TypefaceSpan(getActivity(), R.attr.typefaceMedium);
        SpannableString helpContext = new SpannableString(getString(R.string.support_help_context, StringUtils.join(keywords, ", ")));
        helpContext.setSpan(span, 8, helpContext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return helpContext;
    }
}
