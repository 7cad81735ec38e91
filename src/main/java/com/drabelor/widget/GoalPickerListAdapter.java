/*
 * Lists goal picker items, each row showing the title, then either an archived label or a colored
 * amount token, plus a check mark on the row whose id matches the selected item. Recycled rows
 * keep their child views in a ViewHolder stored as the view tag, so they are looked up only once.
 */
package com.drabelor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.adapter.GoalPickerItem;
import com.drabelor.util.ViewHolder;

public class GoalPickerListAdapter extends ArrayAdapter<GoalPickerItem> {
    private LayoutInflater mInflater;
    private GoalPickerItem mSelected;

    /**
     * Items are added through the inherited ArrayAdapter methods; selected may be null, which
     * leaves every row unchecked, and nothing here changes it afterwards.
     */
    public GoalPickerListAdapter(Context context, GoalPickerItem selected) {
        super(context, R.layout.goal_picker_list_item);

        mInflater = LayoutInflater.from(context);
        mSelected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list view adds the row itself.
            view = mInflater.inflate(R.layout.goal_picker_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.setView(R.id.title, view.findViewById(R.id.title));
            holder.setView(R.id.amount, view.findViewById(R.id.amount));
            holder.setView(R.id.archived, view.findViewById(R.id.archived));
            holder.setView(R.id.check_mark, view.findViewById(R.id.check_mark));

            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        TextView title = (TextView) holder.getView(R.id.title);
        GoalToken amount = (GoalToken) holder.getView(R.id.amount);
        TextView archived = (TextView) holder.getView(R.id.archived);
        View checkMark = holder.getView(R.id.check_mark);

        GoalPickerItem item = getItem(position);

        title.setText(item.getTitle());
        // Archived wins over any amount; a live goal without an amount shows neither view. Each
        // branch sets both visibilities, since a recycled row still shows the last item's state.
        if (item.isArchived()) {
            amount.setVisibility(View.GONE);
            archived.setVisibility(View.VISIBLE);
        } else if (item.getAmount() == null) {
            amount.setVisibility(View.GONE);
            archived.setVisibility(View.GONE);
        } else {
            amount.setVisibility(View.VISIBLE);
            amount.setGoalColor(item.getColor());
            amount.setAmount(item.getAmount());
            archived.setVisibility(View.GONE);
        }
        view.setContentDescription(item.getContentDescription());

        // Ids are compared, so a different instance of the selected goal still gets the mark.
        if (mSelected == null || !item.getId().equals(mSelected.getId())) {
            checkMark.setVisibility(View.GONE);
        } else {
            checkMark.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
