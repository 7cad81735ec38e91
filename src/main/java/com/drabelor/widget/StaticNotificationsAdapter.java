/*
 * Lists notifications as single TextView banners showing each one's subject. Background, text
 * color and trailing icon are picked by the notification's level. All nine style values come from
 * theme attributes, resolved once in the constructor and reused for every row.
 */
package com.drabelor.widget;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFStaticNotification;
import com.drabelor.util.ThemeUtils;

/**
 * This adapter is used to display the {@link com.drabelor.data.SFStaticNotification} to the user
 */
public class StaticNotificationsAdapter extends ArrayAdapter<SFStaticNotification> {

    public StaticNotificationsAdapter(Context context) {
        // Passes 0 as the layout resource because getView inflates its own banner layout.
        super(context, 0);

        mInflater = LayoutInflater.from(context);
        // Theme lookups happen once per adapter instead of once per row. The background and icon
        // fields hold resource IDs, while the text colors hold resolved color values.
        mBkgInfo = ThemeUtils.getResId(context, R.attr.bannerBkgInfo);
        mBkgWarning = ThemeUtils.getResId(context, R.attr.bannerBkgWarning);
        mBkgCritical = ThemeUtils.getResId(context, R.attr.bannerBkgCritical);
        mTextColorInfo = ThemeUtils.getColor(context, R.attr.bannerTextColorInfo);
        mTextColorWarning = ThemeUtils.getColor(context, R.attr.bannerTextColorWarning);
        mTextColorCritical = ThemeUtils.getColor(context, R.attr.bannerTextColorCritical);
        mArrowInfo = ThemeUtils.getResId(context, R.attr.bannerIconInfo);
        mArrowWarning = ThemeUtils.getResId(context, R.attr.bannerIconWarning);
        mArrowCritical = ThemeUtils.getResId(context, R.attr.bannerIconCritical);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, since every row uses the same banner layout.
        if(view == null) {
            view = mInflater.inflate(R.layout.static_notification_banner, parent, false);
        }

        SFStaticNotification notification = getItem(position);
        // The cast needs the root of static_notification_banner to be a TextView.
        TextView banner = (TextView) view;
        banner.setText(notification.getSubject());

        // There is no default case. A level outside these three keeps whatever background, color
        // and icon the view already had, which for a recycled view comes from an earlier row. A
        // null level makes the switch throw a NullPointerException.
        switch(notification.getLevel()) {
        case INFO:
            banner.setBackgroundResource(mBkgInfo);
            banner.setTextColor(mTextColorInfo);
            // Places the icon in the right-hand slot, at its intrinsic size; the zeros leave the
            // other slots empty.
            banner.setCompoundDrawablesWithIntrinsicBounds(0, 0, mArrowInfo, 0);
            break;
        case WARNING:
            banner.setBackgroundResource(mBkgWarning);
            banner.setTextColor(mTextColorWarning);
            banner.setCompoundDrawablesWithIntrinsicBounds(0, 0, mArrowWarning, 0);
            break;
        case CRITICAL:
            banner.setBackgroundResource(mBkgCritical);
            banner.setTextColor(mTextColorCritical);
            banner.setCompoundDrawablesWithIntrinsicBounds(0, 0, mArrowCritical, 0);
            break;
        }
        banner.setContentDescription(notification.getSubject());

        return view;
    }

    private final LayoutInflater mInflater;
    @DrawableRes private final int mBkgInfo;
    @DrawableRes private final int mBkgWarning;
    @DrawableRes private final int mBkgCritical;
    @ColorInt private final int mTextColorInfo;
    @ColorInt private final int mTextColorWarning;
    @ColorInt private final int mTextColorCritical;
    @DrawableRes private final int mArrowInfo;
    @DrawableRes private final int mArrowWarning;
    @DrawableRes private final int mArrowCritical;
}
