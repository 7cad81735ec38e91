/*
 * Wraps action-bar text in a SpannableString whose whole length carries a TypefaceSpan built from
 * a fixed font asset and color resource, so the text draws in that face. The resource-id overload
 * looks up the string and hands it to the CharSequence overload.
 */
package com.drabelor.widget;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;

import com.drabelor.R;

/**
 * Class responsible for creating SpannableStrings using our custom Typeface.
 */
public class ActionBarTypefaceSpan 
{
    private ActionBarTypefaceSpan() {}

    public static SpannableString getSpannable(Activity activity, CharSequence text) 
    {
        SpannableString stringSpan;
        if (!TextUtils.isEmpty(text)) 
        {
            stringSpan = new SpannableString(text.toString());
            stringSpan.setSpan(
                new TypefaceSpan(activity, "GothamRnd-Medium.otf", R.color.medium_plus),
                0,
                stringSpan.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else 
        {
            // Null or empty text gives an empty, unstyled spannable rather than null, so callers
            // never need a null check.
            stringSpan = new SpannableString("");
        }
        return stringSpan;
    }

    public static SpannableString getSpannable(Activity activity, int textResId) 
    {
        String text = activity.getString(textResId);
        return getSpannable(activity, text);
    }
}
