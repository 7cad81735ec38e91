/*
 * Lets the user write a new support conversation with a subject, a message and an optional
 * transaction attachment, and suggests help articles while they type. Keyword matching runs in two
 * HelpKeywordsTextWatcher instances, one per field. They are fed keywords that
 * SupportManagerIntentService fetches on each resume, and their matches flow through
 * updateKeywords into a request for articles. The articles come back as bus events and fill the
 * view pager. Sending validates both fields and hands the built conversation and message to the
 * same service; a new-conversation event then opens its detail screen, and a failure event
 * re-enables sending and offers a retry.
 */
package com.drabelor.ui.support;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.drabelor.R;
import com.drabelor.data.SFHelpArticle;
import com.drabelor.data.SFHelpKeyword;
import com.drabelor.data.SFSupportAttachment;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SupportEvents;
import com.drabelor.http.BaseApiClient;
import com.drabelor.security.TextSanitizer;
import com.drabelor.service.SupportManagerIntentService;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.ui.transaction.PickTransactionActivity;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.widget.HelpKeywordsTextWatcher;
import com.drabelor.widget.ViewPagerIndicatorView;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupportConversationCreationActivity extends SecureBaseFragmentActivity {

    /**
     * Request code for PickTransactionActivity; onActivityResult acts only on this value.
     */
    private static final int PICK_TRANSACTION = 0;
    private static final String ATTACHMENT_DIALOG_TAG = "ATTACHMENT_DIALOG_TAG";
    /**
     * Keys in the saved instance state, so the attachment and the loading flag survive recreation.
     */
    private static final String PARAM_ATTACHMENT = "SUPPORT_ATTACHMENT";
    private static final String PARAM_IS_LOADING = "IS_LOADING";

    /**
     * Intent extras that are read only on first creation: the subject prefills its field and the
     * attachment goes through setAttachment.
     */
    public static final String EXTRA_SUBJECT = "com.drabelor.extra.SUBJECT";
    public static final String EXTRA_ATTACHMENT = "com.drabelor.extra.SUPPORT_ATTACHMENT";

    @Bind(R.id.coordinator_layout) CoordinatorLayout mCoordinatorLayout;
    @Bind(R.id.attachment_button) ImageButton mAttachmentButton;
    @Bind(R.id.header_group) ViewGroup mHeaderView;
    @Bind(R.id.subject) EditText mSubjectView;
    @Bind(R.id.message) EditText mMessageView;
    @Bind(R.id.help_group) ViewGroup mHelpViewGroup;
    @Bind(R.id.help_view_pager) ViewPager mHelpViewPager;
    @Bind(R.id.help_view_pager_indicator) ViewPagerIndicatorView mHelpViewPagerIndicator;

    /**
     * Null when nothing is attached; setAttachment keeps it in step with the attachment button's
     * visibility.
     */
    private SFSupportAttachment mAttachment;
    private Zapper mErrorZapper;
    private Snackbar mAttachmentSnackbar;
    private MenuItem mSubmitMenuItem;
    /**
     * True from submitMessage until a failure event; onCreateOptionsMenu reads it to decide
     * whether send starts enabled.
     */
    private boolean mIsLoading;
    private SupportArticleSuggestionPagerAdapter mHelpViewPagerAdapter;
    private HelpKeywordsTextWatcher mSubjectHelpKeywordsTextWatcher;
    private HelpKeywordsTextWatcher mMessageHelpKeywordsTextWatcher;

    /**
     * Matches are kept per field so each watcher can replace its own list without losing the other
     * field's matches; updateKeywords merges them.
     */
    private List<SFHelpKeyword> mSubjectMatches = new ArrayList<>();
    private List<SFHelpKeyword> mMessageMatches = new ArrayList<>();

    private final HelpKeywordsTextWatcher.Listener mSubjectHelpKeywordsListener =
            new HelpKeywordsTextWatcher.Listener() {
                @Override
                public void onNewKeywordMatches(@NonNull List<SFHelpKeyword> keywords) {
                    // Replaces rather than appends, since each callback carries the field's full
                    // current match set.
                    mSubjectMatches.clear();
                    mSubjectMatches.addAll(keywords);
                    updateKeywords();
                }
            };

    private final HelpKeywordsTextWatcher.Listener mMessageHelpKeywordsListener =
            new HelpKeywordsTextWatcher.Listener() {
                @Override
                public void onNewKeywordMatches(@NonNull List<SFHelpKeyword> keywords) {
                    mMessageMatches.clear();
                    mMessageMatches.addAll(keywords);
                    updateKeywords();
                }
            };

    /**
     * Only page selection is handled: it moves the indicator and records which suggested article
     * was shown.
     */
    private ViewPager.OnPageChangeListener mOnHelpPageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            mHelpViewPagerIndicator.setPosition(position);
            SFHelpArticle article = mHelpViewPagerAdapter.getArticle(position);
            Properties props = new Properties();
            props.put("articleId", article.getId());
            props.put("articleUrl", article.getUrl());
            // Article keywords are joined into one comma-separated string, for example "fees" and
            // "limits" become "fees,limits".
            props.put("keywords", StringUtils.join(article.getKeywords(), ","));
            Analytics.with(SupportConversationCreationActivity.this).track("SuggestedArticlePresented", props);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.with(this).screen("", "ConversationCreate");

        // Style
        setContentView(R.layout.support_conversation_create);
        setSupportActionBar(R.id.toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
        // Must follow setContentView, because binding looks up views in the inflated layout. It
        // must also come before setAttachment and the other calls below that use the bound fields.
        ButterKnife.bind(this);
        TextView primaryHeader = ButterKnife.findById(this, R.id.primary_header);
        primaryHeader.setText(R.string.label_support_new_conversation);

        // Data
        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();

        // On recreation the saved attachment and loading flag are used and the intent extras are
        // ignored, so an attachment the user removed does not come back.
        if (savedInstanceState != null) {
            setAttachment((SFSupportAttachment) savedInstanceState.getParcelable(PARAM_ATTACHMENT));
            setLoading(savedInstanceState.getBoolean(PARAM_IS_LOADING));
        } else {
            mSubjectView.setText(getIntent().getStringExtra(EXTRA_SUBJECT));
            setAttachment((SFSupportAttachment) getIntent().getParcelableExtra(EXTRA_ATTACHMENT));
            setLoading(false);
        }

        // Once the message field gains focus the header is hidden, and nothing in this class shows
        // it again.
        mMessageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mHeaderView.setVisibility(View.GONE);
                }
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Starts empty; onHelpArticlesRequestComplete fills it.
        mHelpViewPagerAdapter = new SupportArticleSuggestionPagerAdapter(getSupportFragmentManager());
        mHelpViewPager.setAdapter(mHelpViewPagerAdapter);
        mHelpViewPager.addOnPageChangeListener(mOnHelpPageChangeListener);

        // Events
        mSubjectHelpKeywordsTextWatcher = new HelpKeywordsTextWatcher(mSubjectHelpKeywordsListener);
        mMessageHelpKeywordsTextWatcher = new HelpKeywordsTextWatcher(mMessageHelpKeywordsListener);
        // These watchers sit alongside the onTextEntered watchers added during binding, and both
        // run on every change.
        mSubjectView.addTextChangedListener(mSubjectHelpKeywordsTextWatcher);
        mMessageView.addTextChangedListener(mMessageHelpKeywordsTextWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events posted while the activity is
        // paused are not delivered to it.
        BusProvider.register(this);

        // Retrieve the available help keywords
        Intent service = new Intent(this, SupportManagerIntentService.class);
        // Keywords are requested again on every resume, and the answer arrives in
        // onHelpKeywordsRequestComplete.
        service.setAction("com.drabelor.action.GET_HELP_KEYWORDS");
        startService(service);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PARAM_ATTACHMENT, mAttachment);
        outState.putBoolean(PARAM_IS_LOADING, mIsLoading);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored and not passed to the superclass.
        switch (requestCode) {
            case PICK_TRANSACTION:
                onPickTransactionResult(resultCode, data);
                return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.support_conversation_create, menu);
        mSubmitMenuItem = menu.findItem(R.id.menu_item_send);
        // setLoading in onCreate cannot reach the menu item because mSubmitMenuItem is still null
        // and setSubmitButtonEnabled skips it, so the send state is applied from mIsLoading here.
        setSubmitButtonEnabled(!mIsLoading);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_attach:
                final Intent intent = new Intent(this, PickTransactionActivity.class);
                startActivityForResult(intent, PICK_TRANSACTION);
                break;
            case R.id.menu_item_send:
                // The subject is checked first, so with both fields blank only the subject error
                // is shown.
                if (!isSubjectValid()) {
                    mErrorZapper.zap(R.string.error_support_subject_empty);
                } else if (!isMessageValid()) {
                    mErrorZapper.zap(R.string.error_support_message_empty);
                } else {
                    submitMessage();
                }
                break;
            case R.id.menu_item_call_support:
                CustomerSupportUtils.call(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Subscribe
    public void onHelpKeywordsRequestComplete(SupportEvents.HelpKeywordsRequestCompletedEvent event) {
        // Both watchers receive the same keyword set and report their own matches through the
        // listeners above.
        mSubjectHelpKeywordsTextWatcher.setKeywords(event.getKeywords());
        mMessageHelpKeywordsTextWatcher.setKeywords(event.getKeywords());
    }

    @Subscribe
    public void onHelpArticlesRequestComplete(SupportEvents.HelpArticlesRequestCompletedEvent event) {
        // The adapter's contents are replaced wholesale, and the indicator count is reset to
        // match.
        mHelpViewPagerAdapter.clear();
        mHelpViewPagerAdapter.addAll(event.getArticles());
        mHelpViewPagerAdapter.notifyDataSetChanged();

        mHelpViewPagerIndicator.setCount(mHelpViewPagerAdapter.getCount());

        // The group is shown even when the article list is empty, as long as keywords still match.
        // Only updateKeywords hides it.
        if (!mSubjectMatches.isEmpty() || !mMessageMatches.isEmpty()) {
            mHelpViewGroup.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onNewConversationAvailable(final SupportEvents.NewConversationAvailableEvent event) {
        final Intent intent = new Intent(this, SupportConversationDetailActivity.class);
        intent.putExtra("com.drabelor.extra.SUPPORT_CONVERSATION", event.getConversation());
        startActivity(intent);
        // Finishing removes the creation screen, so going back from the detail screen does not
        // return to the filled form.
        finish();
    }

    @Subscribe
    public void onNewConversationRequestComplete(SupportEvents.NewConversationRequestCompletedEvent event) {
        // Only the keyboard is handled here; moving to the new conversation is left to
        // onNewConversationAvailable.
        hideSoftKeyboard();
    }

    @Subscribe
    public void onNewConversationRequestFailed(SupportEvents.NewConversationRequestFailedEvent event) {
        // Clears the loading flag and re-enables send so the user can try again, either from the
        // menu or through the Retry action. Retry goes through submitMessage and its validation
        // again.
        setLoading(false);
        setSubmitButtonEnabled(true);

        final Snackbar s = Snackbar.make(
                mCoordinatorLayout,
                R.string.error_support_message_create_failed,
                Snackbar.LENGTH_LONG);
        s.setAction(R.string.btn_text_retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMessage();
            }
        });
        s.show();
    }

    private void setAttachment(@Nullable SFSupportAttachment attachment) {
        // The button doubles as the sign that something is attached: it is visible exactly when
        // attachment is non-null, which is what lets onAttachmentButtonClick read mAttachment.
        mAttachmentButton.setVisibility((attachment == null) ? View.GONE : View.VISIBLE);
        mAttachment = attachment;
    }

    private void removeAttachment() {
        setAttachment(null);
    }

    private void setSubmitButtonEnabled(boolean isEnabled) {
        if (mSubmitMenuItem != null) {
            mSubmitMenuItem.setEnabled(isEnabled);
        }
    }

    private void setLoading(boolean isLoading) {
        mIsLoading = isLoading;
    }

    private boolean isSubjectValid() {
        // Whitespace-only input counts as empty, because "   " has a trimmed length of 0.
        return TextUtils.getTrimmedLength(mSubjectView.getText()) > 0;
    }

    private boolean isMessageValid() {
        return TextUtils.getTrimmedLength(mMessageView.getText()) > 0;
    }

    private boolean isValid() {
        return isSubjectValid() && isMessageValid();
    }

    private void onPickTransactionResult(final int resultCode, final Intent data) {
        // A cancelled pick leaves any existing attachment in place.
        if (resultCode == RESULT_OK) {
            final SFTransaction transaction = data.getParcelableExtra("com.drabelor.ui.extra.TRANSACTION");

            SFSupportAttachment attachment = new SFSupportAttachment
                    .Builder(transaction)
                    .build();

            setAttachment(attachment);
        }
    }

    @OnTextChanged(value={R.id.subject, R.id.message}, callback=OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    protected void onTextEntered() {
        // Runs after each edit of either field, through the watcher set up when the views are
        // bound.
        startTimeout();
    }

    @OnClick(R.id.attachment_button)
    protected void onAttachmentButtonClick() {
        // Tapping the button while its snackbar is showing closes it; otherwise a new snackbar is
        // built.
        if (mAttachmentSnackbar != null && mAttachmentSnackbar.isShown()) {
            mAttachmentSnackbar.dismiss();
        } else {
            final String title = mAttachment.getTitle();

            SpannableString text;
            if (TextUtils.isEmpty(title)) {
                text = new SpannableString(getString(R.string.attachment));
            } else {
                text = new SpannableString(getString(R.string.support_message_attachment_snackbar, title));
                // Bolds the last title.length() characters, which is the title when the formatted
                // string ends with it. For example, a 16-character result that ends in the
                // 6-character title "Coffee" is bold from 10 to 16.
                int start = text.length() - title.length();
                int end = text.length();
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mAttachmentSnackbar = Snackbar.make(mCoordinatorLayout, text, Snackbar.LENGTH_LONG);
            // Remove clears the attachment, and setAttachment then hides the button.
            mAttachmentSnackbar.setAction(R.string.btn_text_remove, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeAttachment();
                }
            });

            mAttachmentSnackbar.show();
        }
    }

    private void submitMessage() {
        // Checked again here because the Retry action calls this without the menu's validation,
        // and the fields may have changed since.
        if (isValid()) {
            setSubmitButtonEnabled(false);
            setLoading(true);

            String subject = mSubjectView.getText().toString();
            String body = mMessageView.getText().toString();

            // Text is trimmed before TextSanitizer.strip, so leading and trailing whitespace never
            // reaches the conversation.
            subject = TextSanitizer.strip(subject.trim());
            body = TextSanitizer.strip(body.trim());

            SFSupportConversation.Builder conversation = new SFSupportConversation.Builder();
            conversation.setSubject(subject);

            SFSupportMessage.Builder message = new SFSupportMessage.Builder();
            message.setBody(body);
            // The user's own message is marked read. mAttachment may be null when nothing is
            // attached.
            message.setIsRead(true);
            message.setUserAgent(BaseApiClient.getUserAgent());
            message.setAttachment(mAttachment);

            Intent service = new Intent(this, SupportManagerIntentService.class);
            service.setAction("com.drabelor.action.NEW_SUPPORT_CONVERSATION");
            service.putExtra("com.drabelor.extra.SUPPORT_CONVERSATION", conversation.build());
            service.putExtra("com.drabelor.extra.SUPPORT_MESSAGE", message.build());
            startService(service);
        }
    }

    private void updateKeywords() {
        // Concatenation keeps duplicates, so a keyword matched in both fields is logged and sent
        // twice.
        ArrayList<SFHelpKeyword> keywords = new ArrayList<>();
        keywords.addAll(mSubjectMatches);
        keywords.addAll(mMessageMatches);

        // Hide if no matching keywords
        if (keywords.isEmpty()) {
            mHelpViewGroup.setVisibility(View.GONE);
        } else {
            // log matches
            for (SFHelpKeyword keyword: keywords) {
                // Each keyword is tracked as its own event on every listener callback, so a
                // keyword that still matches is logged again on later edits.
                Properties props = new Properties();
                props.put("keywordId", keyword.getId());
                props.put("keywordName", keyword.getName());
                Analytics.with(SupportConversationCreationActivity.this).track("SuggestedKeywordMatch", props);
            }

            // Retrieve the available help articles for the given keywords
            Intent service = new Intent(this, SupportManagerIntentService.class);
            service.setAction("com.drabelor.action.GET_HELP_ARTICLES");
            service.putParcelableArrayListExtra("com.drabelor.extra.HELP_KEYWORDS", keywords);
            startService(service);
        }
    }
}
