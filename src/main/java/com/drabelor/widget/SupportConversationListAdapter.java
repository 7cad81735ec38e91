/*
 * Builds the rows of a list of support conversations. Each row shows the subject, then a one-line
 * preview of the latest message. The preview starts with an unread marker when there are unread
 * messages, then a humanized date, a separator and the message body with its whitespace collapsed.
 * getView reuses inflated rows through a ViewHolder kept in the view tag. sort orders
 * conversations so that the one with the newest latest message comes first.
 */
package com.drabelor.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.format.DateFormatter;
import com.drabelor.graphics.CenteredImageSpan;
import com.drabelor.util.SFDateUtils;
import com.drabelor.util.ViewHolder;

import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

public class SupportConversationListAdapter extends
        AbstractListAdapter<SFSupportConversation> {

    private final static String DOUBLE_SPACE = "  ";
    private final static String SINGLE_SPACE = " ";
    private final static String SEPARATOR = " - ";

    /**
     * Matches any run of whitespace, newlines included, so a multi-line body collapses onto one
     * line.
     */
    private final static Pattern SINGLE_LINE_PATTERN = Pattern.compile("\\s+");

    private final DateFormatter mDateFormatter;
    /**
     * One span instance is shared by every row and is attached to the first character of the
     * unread prefix.
     */
    private final CharacterStyle mUnreadIndicator;

    public static final Comparator<SFSupportConversation> DEFAULT_COMPARATOR = new Comparator<SFSupportConversation>() {
        @Override
        public int compare(SFSupportConversation lhs, SFSupportConversation rhs) {
            // Negating the natural Date order puts the newest latest message first. Every
            // conversation needs a latest message with a creation date, or this throws.
            return -lhs.getLatestMessage().getCreatedAt().compareTo(rhs.getLatestMessage().getCreatedAt());
        }
    };

    public SupportConversationListAdapter(Context context) {
        super(context);
        mDateFormatter = new DateFormatter(context);
        mUnreadIndicator = new CenteredImageSpan(context, R.drawable.support_conversation_unread_indicator);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.support_conversation_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.setView(R.id.subject, convertView.findViewById(R.id.subject));
            viewHolder.setView(R.id.message, convertView.findViewById(R.id.message));
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TextView subjectView = (TextView)viewHolder.getView(R.id.subject);
        TextView messageView = (TextView)viewHolder.getView(R.id.message);

        SFSupportConversation conversation = getItem(position);
        subjectView.setText(conversation.getSubject());

        SFSupportMessage message = conversation.getLatestMessage();

        SpannableStringBuilder body = new SpannableStringBuilder();
        if (conversation.hasUnreadMessages()) {
            // Two spaces are appended before the span is set, because the span range 0..1 must
            // already exist in the text. The image covers the first space and the second is left
            // as a gap before the date.
            body.append(DOUBLE_SPACE);
            body.setSpan(mUnreadIndicator, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        body.append(formatConversationDate(message.getCreatedAt()));
        body.append(SEPARATOR);
        body.append(toSingleLine(message.getBody()));

        messageView.setText(body);
        messageView.setVisibility(View.VISIBLE);

        convertView.setContentDescription(getContentDescription(conversation));

        return convertView;
    }

    @Override
    protected String getContentDescription(SFSupportConversation item) {
        return item.getSubject();
    }

    public void sort() {
        sort(DEFAULT_COMPARATOR);
    }

    private String formatConversationDate(Date d) {
        String s;
        if (SFDateUtils.isInFuture(d)) {
            s = mDateFormatter.formatDate(d);
        } else if (SFDateUtils.isJustNow(d)) {
            s = getResources().getString(R.string.humanize_just_now);
        } else if (SFDateUtils.isToday(d)) {
            // Elapsed milliseconds between the message's creation time and now.
            long delta = System.currentTimeMillis() - d.getTime();

            // less than an hour ago: minutes, otherwise hours
            if (delta < 3600000L) {
                // delta / 60000L is long division and is already truncated, so the rounding
                // changes nothing. For example, 150000 ms becomes 2 minutes, not 2.5.
                int minutes = Math.round(delta / 60000L);
                s = getResources().getQuantityString(R.plurals.humanize_n_minutes_ago, minutes, minutes);
            } else {
                // Also truncated: 7500000 ms / 3600000 gives 2 hours.
                int hours = Math.round(delta / 3600000L);
                s = getResources().getQuantityString(R.plurals.humanize_n_hours_ago, hours, hours);
            }
        } else if (SFDateUtils.isWithinLastSevenDays(d)) {
            // Recent dates before today show the full weekday name.
            s = mDateFormatter.getFormatterWithFormat("EEEE").format(d);
        } else {
            s = mDateFormatter.formatDate(d);
        }

        return s;
    }

    private String toSingleLine(String s) {
        // Null or empty input is returned unchanged. Otherwise "a\n\n  b" becomes "a b".
        return TextUtils.isEmpty(s) ? s : SINGLE_LINE_PATTERN.matcher(s).replaceAll(SINGLE_SPACE);
    }
}
