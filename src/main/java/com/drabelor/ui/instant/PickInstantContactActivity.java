package com.drabelor.ui.instant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFInstantContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.graphics.OverlayTransformation;
import com.drabelor.graphics.UnderlayTransformation;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.ShortcutUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * An activity that lets the user pick an instant contact for shortcuts
 * <p>
 * The purpose of this activity is get a selected contact. There are two
 * possibilities when an instant contact is selected:
 * <ol>
 * <li>If this is opened as a shortcut, then build and return the shortcut
 * intent that is used to create a desktop shortcut
 * <li>If not opened as a shortcut, build a view intent for the contact and
 * set it as the result
 * </ol>
 */
public class PickInstantContactActivity extends SecureBaseFragmentActivity {

    /**
     * Sent as the "type" property of the WidgetAdd analytics event.
     */
    public static final String ANALYTICS_TYPE = "InstantShortcut";

    /**
     * Key for storing the fragment
     */
    private static final String KEY_FRAGMENT = "fragment";

    /**
     * The fragment handling the listing.
     */
    private PickInstantContactFragment mFragment;

    /**
     * The selected contact
     */
    private SFInstantContact mContact;

    /**
     * Picasso keeps only a weak reference to a Target, so it is held in a field to stay alive
     * until the load completes.
     */
    private Target mFaceTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            finishWithShortcutResult(bitmap, R.drawable.ic_launcher_instant);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed face load still produces a shortcut, with no bitmap and the fallback
            // drawable.
            finishWithShortcutResult(null, R.drawable.ic_launcher_instant);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Nothing to do
        }
    };

    // Overridden methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity should default to a canceled state
        setResult(RESULT_CANCELED);

        // Only signed-in users can create shortcuts
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            Session session = SessionManager.getSession(this);
            // Shortcut creation stops when there is no session or it cannot be unlocked. The
            // result stays RESULT_CANCELED. Plain picking skips this check.
            if (session == null || !session.canUnlock()) {
                Toast.makeText(this, R.string.instant_error_sign_in, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        setContentView(R.layout.toolbar_fragment_container);
        setSupportActionBar(R.id.toolbar);
        if (savedInstanceState != null) {
            mFragment = (PickInstantContactFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, KEY_FRAGMENT);
        }
        // Covers first creation and a saved state that holds no fragment.
        if (mFragment == null) {
            mFragment = PickInstantContactFragment.newInstance();
        }
        if (!mFragment.isAdded()) {
            final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.fragment_container, mFragment);
            tx.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment so that it can be accessed later
        getSupportFragmentManager().putFragment(outState, KEY_FRAGMENT, mFragment);
    }

    //// Event methods

    @Subscribe
    public void onContactSelected(InstantContactEvents.ContactSelected e) {
        mContact = e.getContact();
        // When creating a shortcut, load the contact's face as its icon;
        // otherwise return a view intent for the contact.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            // The face loads asynchronously, and the activity finishes only when mFaceTarget
            // reports success or failure. Picasso applies transformations in order, so the shadow
            // and overlay are drawn around the already cropped circle.
            FaceHelper.getInstance(this).loadContactFace(mContact.getUserId(), mContact.getId(), 0)
                    .resizeDimen(R.dimen.shortcut_icon_size, R.dimen.shortcut_icon_size)
                    .transform(CircleCropTransformation.getInstance())
                    .transform(new UnderlayTransformation(this, R.drawable.shortcut_drop_shadow))
                    .transform(new OverlayTransformation(this, R.drawable.instant_shortcut_overlay))
                    .into(mFaceTarget);
        } else {
            final Uri data = ShortcutUtils.buildInstantContactUri(mContact);
            final Intent result = new Intent(Intent.ACTION_VIEW, data);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void finishWithShortcutResult(Bitmap icon, @DrawableRes int fallback) {
        // Tracked for every shortcut result, whether or not the face loaded.
        Analytics.with(this)
                .track("WidgetAdd",
                        new Properties().putValue("type", ANALYTICS_TYPE));
        final Intent result = ShortcutUtils
                .buildInstantContactShortcutIntent(this, mContact, icon, fallback);
        setResult(RESULT_OK, result);
        finish();
    }
}
