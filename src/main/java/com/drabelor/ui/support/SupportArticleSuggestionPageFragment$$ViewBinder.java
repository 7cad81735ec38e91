/*
 * Binds the four views of a suggestion page to the fragment's fields and clears them again. bind
 * looks up each id in the source with findRequiredView, then castView converts the view to the
 * field's declared type, and the quoted field name is the label used if either step fails. unbind
 * nulls the same four fields.
 */
package com.drabelor.ui.support;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.drabelor.R;

public class SupportArticleSuggestionPageFragment$$ViewBinder<T extends SupportArticleSuggestionPageFragment>
implements ButterKnife.ViewBinder<T> {
  @Override
public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.help_context, "field 'mHelpContextTextView'");
    target.mHelpContextTextView = finder.castView(view, R.id.help_context, "field 'mHelpContextTextView'");
    view = finder.findRequiredView(source, R.id.help_article, "field 'mHelpArticleView'");
    target.mHelpArticleView = finder.castView(view, R.id.help_article, "field 'mHelpArticleView'");
    view = finder.findRequiredView(source, R.id.help_article_title, "field 'mHelpArticleTitleTextView'");
    target.mHelpArticleTitleTextView = finder.castView(view, R.id.help_article_title, "field 'mHelpArticleTitleTextView'");
    view = finder.findRequiredView(source, R.id.help_article_subtitle, "field 'mHelpArticleSubtitleTextView'");
    target.mHelpArticleSubtitleTextView = finder.castView(view, R.id.help_article_subtitle, "field 'mHelpArticleSubtitleTextView'");
  }

  /**
   * Nulls every field set in bind, so the fragment keeps no views once its view hierarchy is gone.
   */
  @Override public void unbind(T target) {
    target.mHelpContextTextView = null;
    target.mHelpArticleView = null;
    target.mHelpArticleTitleTextView = null;
    target.mHelpArticleSubtitleTextView = null;
  }
}
