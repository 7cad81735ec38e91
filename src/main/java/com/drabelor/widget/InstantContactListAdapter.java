/*
 * Shows instant contacts as rows with a name, a circle-cropped face image, and either a pending
 * description or a details icon. Tapping the icon posts a ContactSelected event on the bus for
 * that row's contact. The row position is written to the icon's tag on each bind and read back by
 * one shared click listener. sort orders the rows by SFInstantContact.NAME_COMPARATOR.
 */
package com.drabelor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFInstantContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.util.ViewHolder;

public class InstantContactListAdapter extends ArrayAdapter<SFInstantContact> {

    private final View.OnClickListener mOnClickListener;

    private Context mContext;
    private LayoutInflater mInflater;
    private DetailIconVisibility mDetailIconVisibility;

    public InstantContactListAdapter(Context context, DetailIconVisibility detailIconVisibility) {
        super(context, 0);
        // One listener serves every row. It reads the Integer position from the tapped view's tag
        // and looks up the item at click time, so the tag must hold the current row's position.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer position = (Integer)v.getTag();
                BusProvider.post(new InstantContactEvents.ContactSelected(getItem(position)));
            }
        };
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDetailIconVisibility = detailIconVisibility;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.instant_contact_list_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.setView(R.id.contact_face, v.findViewById(R.id.contact_face));
            holder.setView(R.id.contact_name, v.findViewById(R.id.contact_name));
            holder.setView(R.id.contact_description, v.findViewById(R.id.contact_description));
            holder.setView(R.id.contact_details, v.findViewById(R.id.contact_details));
            v.setTag(holder);
        } else {
            v = convertView;
        }
        final ViewHolder holder = (ViewHolder)v.getTag();
        final ImageView face = (ImageView)holder.getView(R.id.contact_face);
        final TextView name = (TextView)holder.getView(R.id.contact_name);
        final TextView description = (TextView)holder.getView(R.id.contact_description);
        final ImageView details = (ImageView)holder.getView(R.id.contact_details);
        final SFInstantContact item = getItem(position);
        name.setText(item.getName());
        // For a pending contact the details icon is hidden and its listener removed, so a recycled
        // row cannot post a selection from an earlier contact.
        if (item.isPending()) {
            description.setVisibility(View.VISIBLE);
            description.setText(item.getDescription(mContext));
            details.setOnClickListener(null);
            details.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.GONE);
            // The icon's visibility comes from the constructor setting, and INVISIBLE maps to
            // View.GONE, so the hidden icon takes no space.
            details.setVisibility(mDetailIconVisibility == DetailIconVisibility.VISIBLE ? View.VISIBLE : View.GONE);
            // The tag is rewritten on every bind because a recycled row would otherwise keep the
            // position of the row it held before; it is set before the listener that reads it.
            details.setTag(position);
            details.setOnClickListener(mOnClickListener);
        }
        // Loads the face for the contact's user and contact ids, showing a placeholder until it
        // arrives. It is fitted and center-cropped to the view, then cropped to a circle.
        FaceHelper.getInstance(mContext).loadContactFace(item.getUserId(), item.getId(), 0)
                .placeholder(R.drawable.instant).fit().centerCrop().transform(CircleCropTransformation.getInstance()).into(face);
        v.setContentDescription(item.getContentDescription(mContext));
        return v;
    }

    public void sort() {
        sort(SFInstantContact.NAME_COMPARATOR);
    }

    public enum DetailIconVisibility {
        VISIBLE,
        INVISIBLE
    }
}
