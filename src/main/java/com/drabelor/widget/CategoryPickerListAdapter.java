/*
 * Renders a list of categories for picking, marking the one last passed to setSelected. getView
 * inflates a row once, caches its four child views in a ViewHolder stored as the row's tag, and
 * restyles every field on each call because rows are recycled. Folder rows show icon and divider
 * and mark selection with a content background; other rows hide both and mark selection with a
 * check image, both using primary versus secondary text color.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFCategory;
import com.drabelor.util.ThemeUtils;
import com.drabelor.util.ViewHolder;

import java.util.List;

/**
 * Provides a list of {@link SFCategory categories} to the UI and highlights the selected one.
 */
public class CategoryPickerListAdapter extends ArrayAdapter<SFCategory> 
{
    private Context mContext;
    private Resources mResources;
    private LayoutInflater mInflater;
    /**
     * Null until setSelected receives a category, and while null no row is highlighted.
     */
    private SFCategory mSelectedCategory;

    /**
     * Simply construct the adapter from the given list of categories.
     */
    public CategoryPickerListAdapter(
        Context context, List<SFCategory> items) 
    {
        super(context, R.layout.category_picker_list_item, items);
        mContext = context;
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        if (convertView == null) 
        {
            // Inflated with the parent for layout params but not attached, as the list attaches
            // returned rows itself.
            convertView = mInflater.inflate(R.layout.category_picker_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.setView(R.id.name, convertView.findViewById(R.id.name));
            holder.setView(R.id.icon, convertView.findViewById(R.id.icon));
            holder.setView(R.id.selected, convertView.findViewById(R.id.selected));
            holder.setView(R.id.divider, convertView.findViewById(R.id.divider));
            convertView.setTag(holder);
        }
        // Each branch below sets every visual property, so a recycled row keeps nothing from the
        // category it showed before.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        TextView nameView = (TextView) holder.getView(R.id.name);
        TextView iconView = (TextView) holder.getView(R.id.icon);
        ImageView selectedView = (ImageView) holder.getView(R.id.selected);
        View dividerView = holder.getView(R.id.divider);
        SFCategory category = getItem(position);
        nameView.setText(category.getName());
        // The icon is parsed as HTML before display, so markup or entities in it are rendered
        // rather than shown literally.
        iconView.setText(Html.fromHtml(category.getIcon()));
        convertView.setContentDescription(category.getName());
        if (category.isFolder()) 
        {
            if (category.equals(mSelectedCategory)) 
            {
                convertView.setBackgroundColor(
                    ThemeUtils.getColor(mContext, R.attr.bkgColorContent));
                iconView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorPrimary));
                nameView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorPrimary));
            } 
            else 
            {
                // Zero is fully transparent, clearing a highlight a recycled row may still carry.
                convertView.setBackgroundColor(0);
                iconView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorSecondary));
                nameView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorSecondary));
            }
            iconView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            selectedView.setVisibility(View.GONE);
        } 
        else 
        {
            if (category.equals(mSelectedCategory)) 
            {
                iconView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorPrimary));
                nameView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorPrimary));
                selectedView.setVisibility(View.VISIBLE);
            }
            else 
            {
                iconView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorSecondary));
                nameView.setTextColor(
                    ThemeUtils.getColor(mContext, R.attr.textColorSecondary));
                selectedView.setVisibility(View.GONE);
            }
            iconView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            // Non-folder rows never get the content background, even when selected; the check
            // image marks them instead.
            convertView.setBackgroundColor(0);
        }
        return convertView;
    }


    /**
     * Change the selected category.
     *
     * @param category The category to select.
     */
    public void setSelected(SFCategory category) 
    {
        // Null is ignored and reselecting the current category skips the redraw; otherwise
        // notifyDataSetChanged re-runs getView for visible rows.
        if (category != null && !category.equals(mSelectedCategory)) 
        {
            mSelectedCategory = category;
            notifyDataSetChanged();
        }
    }
}
