/*
 * Renders device contacts from a Cursor as rows with a circular photo and a display name. newView
 * inflates a row and caches its two child views in a ViewHolder tag, and bindView fills them from
 * the cursor's current row. The name comes from fixed column positions, and the photo is loaded
 * asynchronously with Picasso from the contact's lookup URI.
 */
package com.drabelor.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.util.ViewHolder;
import com.squareup.picasso.Picasso;

/**
 * CursorAdapter that renders system contacts with their photos.
 */
public class PickContactCursorAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public PickContactCursorAdapter(Context context) {
        // Starts with no cursor and flags 0. A cursor must be supplied later, for example with
        // swapCursor, before any rows appear.
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.pick_contact_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.setView(R.id.contact_photo, view.findViewById(R.id.contact_photo));
        viewHolder.setView(R.id.contact_name, view.findViewById(R.id.contact_name));
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ImageView photoView = (ImageView) viewHolder.getView(R.id.contact_photo);
        TextView nameView = (TextView) viewHolder.getView(R.id.contact_name);

        // columns: 0 = contact id, 1 = lookup key, 2 = display name
        nameView.setText(cursor.getString(2));

        // The lookup URI is built from the contact id and lookup key, and Picasso loads the
        // contact's photo from it.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(
                cursor.getLong(0),
                cursor.getString(1));
        // fit scales the image to the ImageView's measured size before the circle crop. The
        // default face is shown while the photo loads.
        Picasso.with(context)
                .load(contactUri)
                .fit()
                .transform(CircleCropTransformation.getInstance())
                .placeholder(R.drawable.face_default)
                .into(photoView);
    }

    @Override
    public int getCount() {
        // Reports zero rows while no cursor is set.
        return getCursor() == null ? 0 : super.getCount();
    }
}
