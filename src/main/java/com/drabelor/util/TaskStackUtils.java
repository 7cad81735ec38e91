package com.drabelor.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

/**
 * Builds Up-navigation back stacks from manifest parentActivity entries, filling each parent's
 * data Uri from the child's PARENT_DATA meta-data.
 */
public class TaskStackUtils {
    public static final String META_DATA_PARENT_DATA = "com.drabelor.PARENT_DATA";

    private TaskStackUtils() {
    }

    /**
     * Given an intent, synthesize a back stack based on its activity, and call startActivities.
     *
     * @param context calling context
     * @param startIntent the top of the synthesized back stack
     */
    public static void startSynthesizedBackStack(Context context, Intent startIntent) {
        TaskStackBuilder builder = getSynthesizedBackStack(context, startIntent);
        try {
            // If this throws a NullPointerException, only startIntent is started, so the requested
            // screen still opens without the back stack.
            builder.startActivities();
        } catch (NullPointerException E) {
            SFLog.e("Unable to start synthesized back stack", E);
            // Even if the back stack fails to load, we should still open the requested activity.
            context.startActivity(startIntent);
        }
    }

    /**
     * Synthesizes a back stack {@link TaskStackBuilder} given a starting activity.
     *
     * The back stack is synthesized based on parentActivity attributes and fill in data {@link Uri}s
     * in the activities' manifest entries.
     *
     * @param context calling context
     * @param startIntent the top of the synthesized back stack
     */
    public static TaskStackBuilder getSynthesizedBackStack(Context context, Intent startIntent) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        // The getIntents() below only return the activities up to the parentActivity for the
        // startIntent, so we don't need to scan the back stack any more than is necessary.
        builder.addNextIntentWithParentStack(startIntent);
        Intent[] stackIntents = builder.getIntents();
        // Intents run root first, so intent i-1 is the parent of intent i. For a stack [A, B, C],
        // A gets its data from B's meta-data and B from C's. The top intent C is never changed.
        for (int i = 0; i < stackIntents.length; ++i) {
            if (i > 0) {
                // For the immediate parent, we need to hold the Up data.
                setParentData(context, builder.editIntentAt(i - 1), stackIntents[i].getComponent());
            }
        }
        return builder;
    }

    /**
     * Updates the supplied {@code parentIntent} with a {@link Uri} representing the parent activity
     * specified in {@param base}.
     *
     * @param context calling context
     * @param parentIntent the parent {@link Intent} that gets the Up data
     * @param base the child activity {@link ComponentName} for which we need to determine the Up
     *             {@link Uri}
     */
    public static void setParentData(Context context, Intent parentIntent, ComponentName base) {
        Uri upNavigationUri = getParentData(context, base);
        // Data already set on the parent intent wins. The manifest Uri only fills an empty slot,
        // and a null Uri leaves the intent unchanged.
        if (parentIntent.getData() == null) {
            parentIntent.setData(upNavigationUri);
        }
    }

    /**
     * Returns the parent data declared in the manifest meta data of the given child activity.
     *
     * @param context The application context.
     * @param componentName The child activity name.
     * @return The parent data or null.
     */
    @Nullable
    private static Uri getParentData(Context context, @NonNull ComponentName componentName) {
        try {
            // GET_META_DATA is required; without it activityInfo.metaData is not filled in and
            // this always returns null.
            ActivityInfo activityInfo =
                    context.getPackageManager().getActivityInfo(
                            componentName,
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

            Bundle activityMetaData = activityInfo.metaData;
            if (activityMetaData != null) {
                String upDataUri = activityMetaData.getString(TaskStackUtils.META_DATA_PARENT_DATA);
                // An empty meta-data string is treated the same as an absent one.
                if (!TextUtils.isEmpty(upDataUri)) {
                    return Uri.parse(upDataUri);
                }
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // An unknown component is logged and treated as having no parent data.
            SFLog.e("Unable to find parent data in AndroidManifest for " + componentName.getClassName(),
                    exception);
        }

        // No meta data found, which means we want the implicit back stack synthesis.
        return null;
    }
}
