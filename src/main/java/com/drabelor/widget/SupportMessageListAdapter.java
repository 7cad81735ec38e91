/*
 * Renders the messages of one support conversation, oldest first. Each row shows the author, a
 * date, the body with web, email and phone links plus clickable form shortcodes, and a transaction
 * card when the message has one. Binding a row also asks SupportManagerIntentService to mark an
 * unread message as read, once per id for each adapter instance. Transaction cards load
 * asynchronously. fetchAttachment tags the card with the attachment id and records it in
 * mAttachmentViews, then either renders a cached transaction or starts
 * TransactionManagerIntentService. The results arrive through onAttachmentAvailable or
 * onAttachmentUnavailable, which touch a view only if its tag still holds that id.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.data.SFSupportAttachment;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.data.SFTransaction;
import com.drabelor.data.SFUser;
import com.drabelor.format.DateFormatter;
import com.drabelor.service.SupportManagerIntentService;
import com.drabelor.service.TransactionManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.transaction.TransactionDetailActivity;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFDateUtils;
import com.drabelor.util.SFLog;
import com.drabelor.util.ThemeUtils;
import com.drabelor.util.ViewHolder;
import com.drabelor.widget.TransactionAmountView.Type;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportMessageListAdapter extends AbstractListAdapter<SFSupportMessage> {

    /**
     * Matches "form:" or "forms:" followed by non-whitespace. In "see forms:abc now" it matches
     * "forms:abc".
     */
    private final static Pattern FORM_SHORTCODE_PATTERN = Pattern.compile("form[s]?:([^\\s]+)");

    private final DateFormatter mDateFormatter;
    /**
     * Keeps up to 12 transactions by id, so a row bound again shows details without another
     * service request.
     */
    private final LruCache<String, SFTransaction> mTransactionCache = new LruCache<>(12);
    /**
     * Maps an attachment id to the last view bound for it. Callbacks re-check the view's tag,
     * because the view may since have been recycled for another attachment.
     */
    private final Map<String, View> mAttachmentViews = new HashMap<>();
    /**
     * Ids already sent to be marked read, so binding the same row again does not start the service
     * again.
     */
    private final List<String> mMarkedAsRead = new ArrayList<>();
    private final Context mContext;

    /**
     * Fixed at construction. formatMessageDate compares against it for its same-year check.
     */
    private final Date mToday;

    public static final Comparator<SFSupportMessage> DEFAULT_COMPARATOR = new Comparator<SFSupportMessage>() {
        @Override
        public int compare(SFSupportMessage lhs, SFSupportMessage rhs) {
            // Ascending by creation time, so the oldest message comes first.
            return lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
        }
    };

    /**
     * Filled in lazily by getCustomerName.
     */
    private String mCustomerName;

    public SupportMessageListAdapter(Context context) {
        super(context);
        mContext = context;
        mDateFormatter = new DateFormatter(context);
        mToday = new Date();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.support_message_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.setView(R.id.author, convertView.findViewById(R.id.author));
            viewHolder.setView(R.id.created_at, convertView.findViewById(R.id.created_at));
            viewHolder.setView(R.id.message, convertView.findViewById(R.id.message));
            viewHolder.setView(R.id.attachment, convertView.findViewById(R.id.attachment));
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TextView authorView = (TextView)viewHolder.getView(R.id.author);
        TextView updatedAtView = (TextView)viewHolder.getView(R.id.created_at);
        TextView messageView = (TextView)viewHolder.getView(R.id.message);
        ViewGroup attachmentView = (ViewGroup)viewHolder.getView(R.id.attachment);

        SFSupportMessage message = getItem(position);
        // Binding a row counts as the message being seen.
        markAsRead(message);

        // Both branches set every color and the background, because a recycled row keeps whatever
        // the previous message set. Authorless messages are labelled with the customer name in the
        // muted color.
        if (TextUtils.isEmpty(message.getAuthor())) {
            authorView.setText(getCustomerName());
            authorView.setTextColor(ThemeUtils.getColor(mContext, R.attr.textColorDescription));
            updatedAtView.setTextColor(ThemeUtils.getColor(mContext, R.attr.textColorDescription));
            messageView.setTextColor(ThemeUtils.getColor(mContext, R.attr.textColorDescription));
            convertView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            authorView.setText(message.getAuthor());
            authorView.setTextColor(ThemeUtils.getColor(mContext, R.attr.textColorPrimary));
            updatedAtView.setTextColor(ThemeUtils.getColor(mContext, R.attr.textColorSecondary));
            messageView.setTextColor(ThemeUtils.getColor(mContext, R.attr.textColorPrimary));
            convertView.setBackgroundColor(ThemeUtils.getColor(mContext, R.attr.bkgColorContent));
        }

        updatedAtView.setText(formatMessageDate(message.getCreatedAt()));

        // The mask must be set before setText, since the TextView applies it when the text is set.
        messageView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        messageView.setText(linkifyForms(message.getBody()));

        // Non-transaction messages clear the tag, so a late result for the view's previous
        // attachment no longer matches, and the card is hidden.
        if (message.hasAttachment() && message.getAttachment().getType().equals(SFSupportAttachment.Type.TRANSACTION)) {
            fetchAttachment(attachmentView, message.getAttachment());
        } else {
            attachmentView.setTag(null);
            attachmentView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Rows are never selectable as list items. Clicks come only from links in the body and
        // from the transaction card's listener.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    protected String getContentDescription(SFSupportMessage item) {
        return null;
    }

    public void sort() {
        sort(DEFAULT_COMPARATOR);
    }

    /**
     * Shows the load error only if the recorded view is still bound to this attachment id.
     */
    public void onAttachmentUnavailable(String id) {
        View v = mAttachmentViews.get(id);
        if (v != null) {
            Object tag = v.getTag();
            if (tag != null && tag.equals(id)) {
                showAttachmentError(v, R.string.error_failed_to_load_attachment);
            }
        }
    }

    /**
     * Renders the transaction into its card when the card is still tagged with this id, then
     * caches it either way. A cache hit in fetchAttachment also passes through here, which
     * refreshes the entry's recency.
     */
    public void onAttachmentAvailable(SFTransaction transaction) {
        View v = mAttachmentViews.get(transaction.getId());
        if (v != null) {
            Object tag = v.getTag();
            if (tag != null && tag.equals(transaction.getId())) {
                String description = transaction.getDescription();
                SFAmount amount = transaction.getAmount();
                Type amountViewType;

                // A hold wins over credit, and anything that is neither is shown as a debit.
                if (transaction.isHold()) {
                    amountViewType = Type.HOLD;
                } else if (transaction.isCredit()) {
                    amountViewType = Type.CREDIT;
                } else {
                    amountViewType = Type.DEBIT;
                }

                showAttachmentDetails(v, description, amount, amountViewType);

                // findViewById checks the view itself first, so this resolves to v when v carries
                // the attachment id, as cards from getView do.
                ViewGroup group = (ViewGroup)v.findViewById(R.id.attachment);
                group.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), TransactionDetailActivity.class);
                        // The transaction id is the final path segment of the data URI, and the
                        // extra passes false for the options-menu flag.
                        intent.setData(Uri.parse("app://bank.example/transaction/" + transaction.getId()));
                        intent.putExtra("com.drabelor.extra.HAS_OPTIONS_MENU", false);
                        getContext().startActivity(intent);
                    }
                });
            }
        }

        mTransactionCache.put(transaction.getId(), transaction);
    }

    /**
     * Each of the three show methods sets the description, the amount and the spinner, so
     * switching between states never leaves a stale child visible.
     */
    private void showAttachmentLoading(View v) {
        if (v != null) {
            TextView descriptionView = (TextView)v.findViewById(R.id.attachment_description);
            TransactionAmountView amountView = (TransactionAmountView)v.findViewById(R.id.attachment_amount);
            ProgressBar loadingView = (ProgressBar)v.findViewById(R.id.attachment_loading);

            descriptionView.setText(R.string.loading);
            amountView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            v.setVisibility(View.VISIBLE);
        }
    }

    private void showAttachmentError(View v, int resId) {
        if (v != null) {
            TextView descriptionView = (TextView)v.findViewById(R.id.attachment_description);
            TransactionAmountView amountView = (TransactionAmountView)v.findViewById(R.id.attachment_amount);
            ProgressBar loadingView = (ProgressBar)v.findViewById(R.id.attachment_loading);

            descriptionView.setText(resId);
            amountView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            v.setVisibility(View.VISIBLE);
        }
    }

    private void showAttachmentDetails(View v, CharSequence description, SFAmount amount, Type amountViewType) {
        if (v != null) {
            TextView descriptionView = (TextView)v.findViewById(R.id.attachment_description);
            TransactionAmountView amountView = (TransactionAmountView)v.findViewById(R.id.attachment_amount);
            ProgressBar loadingView = (ProgressBar)v.findViewById(R.id.attachment_loading);

            descriptionView.setText(description);

            amountView.setAmount(amount, amountViewType);
            amountView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            v.setVisibility(View.VISIBLE);
        }
    }

    private void loadTransaction(String id) {
        Intent intent = new Intent(getContext(), TransactionManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_TRANSACTION");
        intent.putExtra("com.drabelor.extra.TRANSACTION_ID", id);
        getContext().startService(intent);
    }

    private void fetchAttachment(View v, SFSupportAttachment attachment) {
        // The tag records which attachment this view is showing now, and async results compare
        // their id against it.
        v.setTag(attachment.getId());
        mAttachmentViews.put(attachment.getId(), v);

        switch (attachment.getType()) {
            case TRANSACTION:
                SFTransaction transaction = mTransactionCache.get(attachment.getId());
                // On a cache miss the transaction is requested and a spinner shows until a
                // callback arrives.
                if (transaction == null) {
                    loadTransaction(attachment.getId());
                    showAttachmentLoading(v);
                } else {
                    // A cache hit renders at once through the same path as an async result, and
                    // the tag just set makes the id check pass.
                    onAttachmentAvailable(transaction);
                }
                break;
            // getView only calls this for TRANSACTION attachments, so these cases leave the view
            // as it is.
            case PAYMENT:
            case TRANSFER:
                break;
            default:
                SFLog.d(String.format("Unknown attachment type %s", attachment.getType()));
        }
    }

    /**
     * Today's messages show only a time. Older dates pick a pattern prefix by age: a weekday
     * within seven days, month and day within mToday's year, and month, day and year otherwise.
     * Each is passed to formatDateWithTime.
     */
    private CharSequence formatMessageDate(Date d) {
        CharSequence s;
        if (SFDateUtils.isInFuture(d)) {
            s = mDateFormatter.formatDate(d);
        } else if (SFDateUtils.isJustNow(d)) {
            s = getResources().getString(R.string.humanize_just_now);
        } else if (SFDateUtils.isToday(d)) {
            s = mDateFormatter.formatTime(d);
        } else {
            if (SFDateUtils.isWithinLastSevenDays(d)) {
                s = mDateFormatter.formatDateWithTime("EEE,", d);
            } else if (SFDateUtils.isSameYear(d, mToday)) {
                s = mDateFormatter.formatDateWithTime("MMM d,", d);
            } else {
                s = mDateFormatter.formatDateWithTime("MMM d, yyyy,", d);
            }
        }
        return s;
    }

    private Spanned linkifyForms(CharSequence source) {
        // The builder holds its own copy of the text, and spans are set on it while the matcher
        // scans the source.
        SpannableStringBuilder sb = new SpannableStringBuilder(source);

        // form shortcodes are clickable but only show an error toast
        Matcher m = FORM_SHORTCODE_PATTERN.matcher(source);
        // Each match gets its own span. "forms:a form:b" produces two spans, and each only shows a
        // toast when tapped.
        while (m.find()) {
            sb.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Toast.makeText(getContext(), R.string.support_message_form_error, Toast.LENGTH_LONG).show();
                        }
                    },
                    m.start(),
                    m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    private void markAsRead(SFSupportMessage message) {
        // The id is recorded before the service starts, so each message is requested at most once
        // per adapter.
        if (!message.isRead() && !mMarkedAsRead.contains(message.getId())) {
            mMarkedAsRead.add(message.getId());

            Intent service = new Intent(getContext(), SupportManagerIntentService.class);
            service.setAction("com.drabelor.action.SET_SUPPORT_MESSAGE_AS_READ");
            service.putExtra("com.drabelor.extra.SUPPORT_MESSAGE", message);
            getContext().startService(service);
        }
    }

    /**
     * Uses the session user's display name. A missing session, a missing user or an empty name
     * falls back to a default string. Either result is stored, so later calls skip the session
     * lookup.
     */
    private String getCustomerName() {
        if (TextUtils.isEmpty(mCustomerName)) {
            Session session = SessionManager.getSession(mContext);
            if (session != null) {
                SFUser user = session.getSessionData().getUser();
                if (user != null) {
                    mCustomerName = user.getDisplayName();
                }
            }

            if (TextUtils.isEmpty(mCustomerName)) {
                mCustomerName = mContext.getString(R.string.support_message_default_from);
            }
        }

        return mCustomerName;
    }
}
