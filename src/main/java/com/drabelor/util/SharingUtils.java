/*
 * Shares a referral invitation as plain text. It builds an ACTION_SEND intent with a subject and
 * body taken from string resources and opens a chooser.
 */
package com.drabelor.util;

import android.content.Context;
import android.content.Intent;

import com.drabelor.R;
import com.drabelor.data.SFUser;

public class SharingUtils {

    private static final String INVITE_URL = "https://www.bank.example/friends/";

    private SharingUtils() {
    }

    public static void shareInviteLink(Context context, SFUser user) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.referral_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, generateInviteBody(context, user));
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, "Invite a Friend"));
    }

    private static String generateInviteBody(Context context, SFUser user) {
        // Appends the user's short code to the base invite address. The referral_body resource
        // then takes the result as its format argument.
        String url = INVITE_URL + user.getShortCode();
        return context.getString(R.string.referral_body, url);
    }
}
