/*
 * Lists the individual values of one system contact, each with an optional label beneath it. Rows
 * are recycled, with their two text views cached in a ViewHolder stored as the row's tag. The
 * label comes from the value's label type, and the label view is hidden whenever there is no label
 * text.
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
import com.drabelor.data.SFSystemContact;
import com.drabelor.util.ViewHolder;

import java.util.List;

/**
 * Adapter that renders the values of a contact with their labels.
 */
public class PickContactDataListAdapter extends ArrayAdapter<SFSystemContact.Data> {

    private LayoutInflater mInflater;

    public PickContactDataListAdapter(Context context, List<SFSystemContact.Data> data) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, data);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pick_contact_data_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.setView(R.id.data_value, convertView.findViewById(R.id.data_value));
            viewHolder.setView(R.id.data_label, convertView.findViewById(R.id.data_label));
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TextView dataValueView = (TextView) viewHolder.getView(R.id.data_value);
        TextView dataLabelView = (TextView) viewHolder.getView(R.id.data_label);
        SFSystemContact.Data data = getItem(position);
        dataValueView.setText(data.getDisplayValue());
        String label;
        // HOME, WORK and MOBILE show the enum constant's name, such as "HOME". CUSTOM shows the
        // custom text. Any other label type yields null, so the label is hidden.
        switch (data.getLabel()) {
            case HOME:
            case WORK:
            case MOBILE:
                label = data.getLabel().name();
                break;
            case CUSTOM:
                label = data.getCustomLabel();
                break;
            default:
                label = null;
        }
        // Null and empty labels both hide the view. The visible branch sets VISIBLE explicitly
        // because a recycled row may have been hidden earlier.
        if (TextUtils.isEmpty(label)) {
            dataLabelView.setVisibility(View.GONE);
        } else {
            dataLabelView.setText(label);
            dataLabelView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

}
