/*
 * Adapts a list of payment contacts for a ListView, showing each contact's nickname with the full
 * name beneath it, or only the full name when there is no nickname. Rows are recycled, and their
 * two text views are cached in a ViewHolder stored as the row's tag. sort orders the list by
 * display name, ignoring case.
 */
package com.drabelor.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.util.ViewHolder;

import java.util.Comparator;

/**
 * An adapter that is specifically for rendering contact names
 */
public class PaymentContactListAdapter extends ArrayAdapter<SFPaymentContact> {

    /**
     * Orders contacts by display name, ignoring case, so "alice" sorts before "Bob".
     */
    private static final Comparator<SFPaymentContact> CONTACT_NAME_COMPARATOR
            = new Comparator<SFPaymentContact>() {
        @Override
        public int compare(SFPaymentContact lhs, SFPaymentContact rhs) {
            return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    };

    private LayoutInflater mInflater;
    private Context mContext;

    public PaymentContactListAdapter(final Context context) {
        // The resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated and its holder built only when there is no recycled view to reuse.
        // Later calls read the holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_contact_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.setView(R.id.contact_nickname,
                    convertView.findViewById(R.id.contact_nickname));
            viewHolder.setView(R.id.contact_fullname,
                    convertView.findViewById(R.id.contact_fullname));
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TextView nicknameView = (TextView) viewHolder.getView(R.id.contact_nickname);
        TextView fullnameView = (TextView) viewHolder.getView(R.id.contact_fullname);
        SFPaymentContact contact = getItem(position);
        String fullname = contact.getFullName();
        String nickname = contact.getNickname();

        // An empty or null nickname moves the full name to the main line and clears the second, so
        // a recycled row shows no stale name. For example, nickname "" with full name "Ann Lee"
        // shows "Ann Lee" on top and blank below.
        if (TextUtils.isEmpty(nickname)) {
            nicknameView.setText(fullname);
            fullnameView.setText("");
        } else {
            nicknameView.setText(nickname);
            fullnameView.setText(fullname);
        }
        // Sets the accessibility text for the whole row from the contact.
        convertView.setContentDescription(contact.getContentDescription());
        return convertView;
    }

    /**
     * Sorts the adapter's own list in place with the case-insensitive display-name comparator.
     */
    public void sort() {
        sort(CONTACT_NAME_COMPARATOR);
    }
}
