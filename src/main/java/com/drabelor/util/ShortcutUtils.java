package com.drabelor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;

import com.drabelor.data.SFInstantContact;

/**
 * The set of utilities needed to convert supported data objects to
 * {@link android.content.Intent} representations that can be used for
 * shortcuts on the Launcher
 */
public class ShortcutUtils {
	private ShortcutUtils() {
	}

    /**
     * Creates a shortcut to be added to the Launcher for the contact {@code contact} using the specified {@code icon}
     *
     * @param context Context handle
     * @param contact Contact to be added
     * @param icon Icon that should be used, instead of the app icon, if available
     * @param defaultIcon Default app icon if instant contact bitmap is not available.
     */
	public static Intent buildInstantContactShortcutIntent(Context context, SFInstantContact contact, Bitmap icon,
														   @DrawableRes int defaultIcon) {
		// The inner intent is what runs when the shortcut is tapped; it views this contact's
		// instant pay URI.
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, buildInstantContactUri(contact));
        shortcutIntent.putExtra("com.drabelor.ui.DispatcherActivity.extra.SYNTHESIZE_TASK_STACK", true);

        // Analytics properties travel as a nested Bundle extra next to the tag.
        Bundle props = new Bundle();
        props.putString("type", "InstantShortcut");
        shortcutIntent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_TAG", "WidgetTap");
        shortcutIntent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_PROPERTIES", props);

		// The outer intent only carries the shortcut's name, icon and target as EXTRA_SHORTCUT_*
		// extras.
		Intent result = new Intent();

        // A bitmap is used as is. Otherwise the icon is a resource reference resolved against the
        // package of context.
        if (icon != null) {
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, defaultIcon));
        }

        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, contact.getName());
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		return result;
	}

    /**
     * Creates a {@link android.net.Uri} representation of {@code contact}
     * @param contact Contact to be used for creating the URI
     */
    public static Uri buildInstantContactUri(SFInstantContact contact) {
        // appendPath encodes the id as a single path segment after /instant/pay, so reserved
        // characters in the id are escaped.
        return Uri.parse("simple://simple.com/instant/pay").buildUpon().appendPath(contact.getId()).build();
    }
}
