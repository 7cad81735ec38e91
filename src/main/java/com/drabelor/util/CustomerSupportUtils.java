/*
 * Routes users to support through a support-actions dialog, a new support conversation screen, or
 * a phone call to the support number held in a string resource. The call path first checks for a
 * dialer. It then asks through a dialog, dials straight away, or shows the number when dialing is
 * not possible. Dialogs need a FragmentActivity; with any other Context the code dials directly or
 * falls back to a toast.
 */
package com.drabelor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.app.CallSupportDialogFragment;
import com.drabelor.app.ContactSupportDialogFragment;
import com.drabelor.app.SupportActionsDialogFragment;
import com.drabelor.data.SFSupportAttachment;
import com.drabelor.ui.support.SupportConversationCreationActivity;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class CustomerSupportUtils {
    /**
     * Fragment manager tags for the three dialogs shown here.
     */
    private static final String TAG_CALL_SUPPORT = "CALL_SUPPORT_DIALOG";
    private static final String TAG_CONTACT_SUPPORT = "CONTACT_SUPPORT_DIALOG";
    private static final String TAG_SUPPORT_ACTIONS = "CONTACT_SUPPORT_ACTIONS_DIALOG";

    private CustomerSupportUtils() {/* NOP */}

    /**
     * Shows the support actions dialog for the given subject and attachment. Does nothing if
     * {@code activity} is null.
     */
    public static void showSupportActions(FragmentActivity activity, String subject,
                                          SFSupportAttachment attachment) {
        if (activity != null) {
            SupportActionsDialogFragment fragment = SupportActionsDialogFragment
                    .newInstance(subject, attachment);

            fragment.show(activity.getSupportFragmentManager(), TAG_SUPPORT_ACTIONS);
        }
    }

    public static void showSupportActions(FragmentActivity activity) {
        // Opens the actions dialog with no subject or attachment.
        showSupportActions(activity, null, null);
    }

    /**
     * The overloads below pass null for whatever they omit, and it is still sent as an extra.
     */
    public static void message(Context context, String subject, SFSupportAttachment attachment) {
        Intent intent = new Intent(context, SupportConversationCreationActivity.class);
        intent.putExtra("com.drabelor.extra.SUBJECT", subject);
        intent.putExtra("com.drabelor.extra.SUPPORT_ATTACHMENT", attachment);

        context.startActivity(intent);
    }

    public static void message(Context context, SFSupportAttachment attachment) {
        message(context, null, attachment);
    }

    public static void message(Context context) {
        message(context, null, null);
    }

    /**
     * With no dialer, the number dialog is shown whatever shouldDisplayDialog says; with a dialer
     * and a FragmentActivity, true shows the call dialog and false dials at once.
     */
    public static void call(Context context, boolean shouldDisplayDialog) {
        // Show the phone number if there is no dialer
        if (!hasDialer(context)) {
            showPhoneNumberDialog(context);
        // Present a dialog with an opportunity to start a call
        } else if (shouldDisplayDialog) {
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity)context;

                DialogFragment dialog = CallSupportDialogFragment.newInstance();
                dialog.show(activity.getSupportFragmentManager(), TAG_CALL_SUPPORT);
            } else {
                // A plain Context cannot host the dialog, so it dials without asking.
                dial(context);
            }
        // Start the call
        } else {
            dial(context);
        }
    }

    public static void call(Context context) {
        call(context, true);
    }

    private static Intent getDialIntent(Context context) {
        Intent dialer = new Intent(Intent.ACTION_DIAL);
        // The same intent is used both to test for a dialer and to dial, so both steps see the
        // same tel URI.
        dialer.setData(Uri.parse(String.format("tel: %s", context.getString(R.string.tel_support))));

        return dialer;
    }

    private static boolean hasDialer(Context context) {
        Intent dialer = getDialIntent(context);

        List<ResolveInfo> activities = context.getPackageManager()
                .queryIntentActivities(dialer, 0);

        // Any activity that resolves the dial intent counts as a dialer.
        return !activities.isEmpty();
    }

    private static void dial(Context context) {
        try {
            context.startActivity(getDialIntent(context));
        } catch (ActivityNotFoundException e) {
            // If dialing fails after the check passed, the failure is logged and the number is
            // shown instead.
            Crashlytics.logException(e);
            showPhoneNumberDialog(context);
        }
    }

    private static void showPhoneNumberDialog(Context context) {
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity)context;

            DialogFragment dialog = ContactSupportDialogFragment.newInstance();
            dialog.show(activity.getSupportFragmentManager(), TAG_CONTACT_SUPPORT);
        } else {
            // Without a FragmentActivity the number dialog cannot be shown, so only a toast
            // reports the problem.
            Toast.makeText(context, R.string.error_dialer, Toast.LENGTH_LONG).show();
        }
    }
}
