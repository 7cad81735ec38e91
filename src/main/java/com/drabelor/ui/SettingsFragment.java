/*
 * Builds the settings screen from an XML preference resource and sends clicks and checkbox changes
 * through two shared listeners, which pick a handler by preference key. Device-local options
 * (vibrate, light, notification sound, recent-apps thumbnail) are read from the current session's
 * preferences on each resume and written back to them on change. Account-level push options follow
 * a round trip instead: onResume registers on the event bus and asks UserManagerIntentService for
 * the account preferences. The reply arrives as an AccountPreferencesAvailableEvent, and each
 * toggle sends a rebuilt copy back through the same service. The ringtone picker and the
 * hide-thumbnail dialog report back through onActivityResult, keyed by the two request codes.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Browser;
import android.provider.Settings;

import com.drabelor.R;
import com.drabelor.SimpleApplication;
import com.drabelor.app.HideThumbnailDialogFragment;
import com.drabelor.data.SFAccountPreferences;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.util.SFLog;
import com.squareup.otto.Subscribe;

/*
 * The Settings screen.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Request codes that onActivityResult switches on. PICK_RINGTONE goes with the system ringtone
     * picker.
     */
    private static final int PICK_RINGTONE = 1;
    /**
     * Passed as the dialog's target request code, so the hide-thumbnail confirmation's result
     * comes back to onActivityResult under this value.
     */
    private static final int DISABLE_THUMBNAIL = 2;

    /**
     * Fragment-manager tag under which the hide-thumbnail dialog is shown.
     */
    private static final String TAG_HIDE_THUMBNAIL = "HIDE_THUMBNAIL_DIALOG";

    // Link to the privacy policy
    private static final Uri PRIVACY_POLICY_URI = Uri.parse("https://www.bank.example/policies/website-privacy/");

    /**
     * Last account preferences shown or sent. Incoming events are compared against it so that
     * unchanged values are not reapplied.
     */
    private SFAccountPreferences mAccountPreferences;
    /**
     * Seeded from the latest received account preferences and reused by both push toggles. It
     * stays null until the first AccountPreferencesAvailableEvent has been shown.
     */
    private SFAccountPreferences.Builder mAccountPreferencesBuilder;
    private CheckBoxPreference mPushForTransactionsPreference;
    private CheckBoxPreference mPushForSupportMessagesPreference;
    private Preference mPushSoundPreference;
    private CheckBoxPreference mPushVibratePreference;
    private CheckBoxPreference mPushLightPreference;
    private CheckBoxPreference mShowThumbnailPreference;

    /**
     * Each preference is looked up by its key string resource, and the code assumes every one of
     * those keys exists in R.xml.preferences. A key missing there would make findPreference return
     * null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Call support, privacy policy and legal have no stored value. They only need the click
        // listener, which dispatches on key.
        Preference preference = findPreference(getString(R.string.pref_key_call_support));
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = findPreference(getString(R.string.pref_key_privacy_policy));
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = findPreference(getString(R.string.pref_key_legal));
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        // The sound entry is a plain Preference. Clicking it opens the ringtone picker, and the
        // value is saved from onActivityResult, not through a change listener.
        mPushSoundPreference = findPreference(getString(R.string.pref_key_push_sound));
        mPushSoundPreference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        mPushVibratePreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_push_vibrate));
        mPushVibratePreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        mPushLightPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_push_light));
        mPushLightPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        mShowThumbnailPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_show_thumbnail));
        mShowThumbnailPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        // The two push checkboxes hold account-level values that the service round trip fills in.
        // Their change handlers also send the new values back to the service.
        mPushForTransactionsPreference = (CheckBoxPreference) findPreference(
                getString(R.string.pref_key_push_transactions)
        );
        mPushForTransactionsPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        mPushForSupportMessagesPreference = (CheckBoxPreference) findPreference(
                getString(R.string.pref_key_push_support_messages)
        );
        mPushForSupportMessagesPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        // The summary shows the application's version string; this entry gets no listener.
        preference = findPreference(getString(R.string.pref_key_app_version));
        preference.setSummary(SimpleApplication.getAppVersion());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens before the service is started, so an event posted in reply finds
        // this subscriber while the fragment is resumed.
        BusProvider.getInstance().register(this);

        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_ACCOUNT_PREFERENCES");
        getActivity().startService(intent);

        // Local values are reloaded from the session on every resume. This also picks up changes
        // made while another screen, such as the ringtone picker, was in front.
        Session session = SessionManager.getSession(getActivity());
        mPushVibratePreference.setChecked(session.getSessionPreferences().isNotificationVibrateEnabled());
        mPushLightPreference.setChecked(session.getSessionPreferences().isNotificationLightEnabled());
        mPushSoundPreference.setSummary(
                getNotificationRingtoneTitle(session.getSessionPreferences().getNotificationSound())
        );
        mShowThumbnailPreference.setChecked(session.getSessionPreferences().isRecentAppsThumbnailEnabled());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Events posted while the fragment is paused are
        // not delivered here.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case acts only on RESULT_OK, so a cancelled picker or dialog leaves the current
        // values as they are.
        switch (requestCode) {
            case PICK_RINGTONE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns a null URI when Silent is chosen.
                    // getNotificationRingtoneTitle maps null to the silent title, and that null is
                    // stored as the sound.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    onNotificationSoundPreferenceChange(uri);
                }
                break;
            case DISABLE_THUMBNAIL:
                if (resultCode == Activity.RESULT_OK) {
                    // The dialog confirmed hiding. setChecked does not call the change listener,
                    // so unchecking here does not reopen the dialog.
                    mShowThumbnailPreference.setChecked(false);
                }
                break;
            default:
                SFLog.d("Unknown request code!");
                break;
        }
    }

    @Subscribe
    public void onAccountPreferencesAvailable(UserEvents.AccountPreferencesAvailableEvent event) {
        showCurrentAccountPreferences(event.getAccountPreferences());
    }

    /**
     * Lets other code set the thumbnail checkbox directly. This does not update the session
     * preference.
     */
    public void setShowThumbnailPreference(boolean bool) {
        mShowThumbnailPreference.setChecked(bool);
    }

    /**
     * A null URI gives the silent title. A URI that RingtoneManager cannot resolve gives the
     * missing-ringtone title, and any other URI gives the ringtone's own title.
     */
    private String getNotificationRingtoneTitle(Uri uri) {
        String title;
        if (uri == null) {
            title = getString(R.string.silent_ringtone_title);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
            title = ringtone != null? ringtone.getTitle(getActivity()) : getString(R.string.missing_ringtone_title);
        }
        return title;
    }

    private void showCurrentAccountPreferences(SFAccountPreferences preferences) {
        // A null event payload is ignored. An equal payload, such as the same values returned on a
        // later resume, is also skipped, which keeps a builder with pending edits in place.
        if (preferences != null && !preferences.equals(mAccountPreferences)) {
            mAccountPreferences = preferences;
            // A fresh builder copies the received values, so later toggles change one field and
            // keep the others as the server sent them.
            mAccountPreferencesBuilder = new SFAccountPreferences.Builder(preferences);
            mPushForTransactionsPreference.setChecked(preferences.isPushForTransactionsEnabled());
            mPushForSupportMessagesPreference.setChecked(preferences.isPushForSupportMessagesEnabled());
            // The push checkboxes are enabled only after real account values have been applied to
            // them.
            mPushForTransactionsPreference.setEnabled(true);
            mPushForSupportMessagesPreference.setEnabled(true);
        }
    }

    private void onCallSupportPreferenceClick() {
        SFLog.d("onCallSupportPreferenceClick");
        CustomerSupportUtils.call(getActivity());
    }

    private void onPrivacyPolicyPreferenceClick() {
        SFLog.d("onPrivacyPolicyPreferenceClick");
        Intent intent = new Intent(Intent.ACTION_VIEW, PRIVACY_POLICY_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
        startActivity(intent);
    }

    private void onLegalPreferenceClick() {
        SFLog.d("onLegalPreferenceClick");
        startActivity(new Intent(getActivity(), LegalNoticesActivity.class));
    }

    private void onNotificationSoundPreferenceClick() {
        SFLog.d("onNotificationSoundPreferenceClick");
        Session session = SessionManager.getSession(getActivity());
        Uri existingUri = session.getSessionPreferences().getNotificationSound();
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        startActivityForResult(intent, PICK_RINGTONE);
    }

    private void onNotificationSoundPreferenceChange(Uri uri) {
        SFLog.d("onNotificationSoundPreferenceChange: " + uri);
        mPushSoundPreference.setSummary(getNotificationRingtoneTitle(uri));
        Session session = SessionManager.getSession(getActivity());
        session.getSessionPreferences().setNotificationSound(uri);
    }

    /**
     * For example, checking "push for transactions" sets the flag on the builder, rebuilds the
     * whole preferences object, and sends it with the update action. Returning true lets the
     * checkbox change at once, without waiting for the service to respond.
     */
    private boolean onPushTransactionPreferenceChange(boolean bool) {
        SFLog.d("onPushTransactionPreferenceChange: " + bool);
        mAccountPreferencesBuilder.setPushForTransactionsEnabled(bool);
        mAccountPreferences = mAccountPreferencesBuilder.build();

        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.UPDATE_ACCOUNT_PREFERENCES");
        intent.putExtra("com.drabelor.extra.ACCOUNT_PREFERENCES", mAccountPreferences);
        getActivity().startService(intent);

        return true;
    }

    /**
     * Works like the transaction toggle. Only the support-messages flag differs, and the full
     * object is sent again.
     */
    private boolean onPushSupportMessagePreferenceChange(boolean bool) {
        SFLog.d("onPushSupportMessagePreferenceChange: " + bool);
        mAccountPreferencesBuilder.setPushForSupportMessagesEnabled(bool);
        mAccountPreferences = mAccountPreferencesBuilder.build();

        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.UPDATE_ACCOUNT_PREFERENCES");
        intent.putExtra("com.drabelor.extra.ACCOUNT_PREFERENCES", mAccountPreferences);
        getActivity().startService(intent);

        return true;
    }

    /**
     * Vibrate and light are stored only in the session's preferences. No service call is made, and
     * the change is always accepted.
     */
    private boolean onPushVibratePreferenceChange(boolean bool) {
        SFLog.d("onPushVibratePreferenceChange: " + bool);
        Session session = SessionManager.getSession(getActivity());
        session.getSessionPreferences().setNotificationVibrateEnabled(bool);
        return true;
    }

    private boolean onPushLightPreferenceChange(boolean bool) {
        SFLog.d("onPushLightPreferenceChange: " + bool);
        Session session = SessionManager.getSession(getActivity());
        session.getSessionPreferences().setNotificationLightEnabled(bool);
        return true;
    }

    /**
     * Enabling clears the host's secure window flag, so the thumbnail shows, and returns true.
     * Disabling returns false so the checkbox stays checked until the dialog reports RESULT_OK. The
     * host must be a SecureBaseFragmentActivity.
     */
    private boolean onShowThumbnailPreferenceChange(boolean bool) {
        boolean returnState = false;
        SFLog.d("onShowThumbnailPreferenceChange: " + bool);
        if (bool) {
            ((SecureBaseFragmentActivity)getActivity()).clearSecureWindowFlag();
            Session session = SessionManager.getSession(getActivity());
            session.getSessionPreferences().setRecentAppsThumbnailEnabled(true);
            returnState = true;
        } else {
            // Targeting this fragment with DISABLE_THUMBNAIL routes the dialog's answer to
            // onActivityResult. That is the only place the checkbox gets unchecked.
            DialogFragment frag = HideThumbnailDialogFragment.newInstance();
            frag.setTargetFragment(this, DISABLE_THUMBNAIL);
            frag.show(getFragmentManager(), TAG_HIDE_THUMBNAIL);
        }
        return returnState;
    }

    /**
     * Matches the clicked preference's key against each key string resource. Unknown keys return
     * false, so the preference's default click handling still runs.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public synchronized boolean onPreferenceClick(Preference preference) {
            boolean returnState = true;
            String key = preference.getKey();
            if (getString(R.string.pref_key_call_support).equals(key)) {
                onCallSupportPreferenceClick();
            } else if (getString(R.string.pref_key_privacy_policy).equals(key)) {
                onPrivacyPolicyPreferenceClick();
            } else if (getString(R.string.pref_key_legal).equals(key)) {
                onLegalPreferenceClick();
            } else if (getString(R.string.pref_key_push_sound).equals(key)) {
                onNotificationSoundPreferenceClick();
            } else {
                returnState = false;
            }
            return returnState;
        }
    };

    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public synchronized boolean onPreferenceChange(Preference preference, Object newValue) {
            // Starts as false, so a change to any key not listed here is rejected. The Boolean
            // casts rely on every preference using this listener being a CheckBoxPreference.
            boolean returnState = false;
            String key = preference.getKey();
            if (getString(R.string.pref_key_push_transactions).equals(key)) {
                returnState = onPushTransactionPreferenceChange(((Boolean) newValue).booleanValue());
            } else if (getString(R.string.pref_key_push_support_messages).equals(key)) {
                returnState = onPushSupportMessagePreferenceChange(((Boolean) newValue).booleanValue());
            } else if (getString(R.string.pref_key_push_vibrate).equals(key)) {
                returnState = onPushVibratePreferenceChange(((Boolean) newValue).booleanValue());
            } else if (getString(R.string.pref_key_push_light).equals(key)) {
                returnState = onPushLightPreferenceChange(((Boolean) newValue).booleanValue());
            } else if (getString(R.string.pref_key_show_thumbnail).equals(key)) {
                // A false result from the thumbnail handler keeps the box checked while the
                // confirmation dialog is open.
                returnState = onShowThumbnailPreferenceChange(((Boolean) newValue).booleanValue());
            }
            return returnState;
        }
    };
}
