/*
 * Edits an Instant Transfer contact. It shows the contact's name for editing, saves a changed name
 * or deletes the contact through InstantTransferManagerIntentService, and can add a home-screen
 * shortcut for it. The contact comes from the arguments set by newInstance and is read in
 * onActivityCreated, which also builds the two zappers and puts the shortcut animator on its
 * button child. onResume registers on the bus for the user event that fills the face header. The
 * shortcut flow switches the animator to its progress child and loads the contact's face through
 * Picasso into mFaceTarget; either callback broadcasts the launcher install intent and switches
 * back, and onPause cancels the load and restores the button.
 */
package com.drabelor.ui.instant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFInstantContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.graphics.OverlayTransformation;
import com.drabelor.graphics.UnderlayTransformation;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.util.ShortcutUtils;
import com.drabelor.widget.FaceHeaderView;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class InstantContactDetailFragment extends Fragment {

    /**
     * Key under which newInstance stores the contact parcelable in the arguments.
     */
    private static final String ARG_CONTACT = "ARG_CONTACT";
    /**
     * The animator's child shown by default.
     */
    private static final int ANIMATOR_CHILD_SHORTCUT_BUTTON = 0;
    /**
     * The animator's child shown while preparing the shortcut.
     */
    private static final int ANIMATOR_CHILD_PROGRESS = 1;

    @Bind(R.id.contact_face_header) FaceHeaderView mFaceHeader;
    @Bind(R.id.name) EditText mName;
    @Bind(R.id.add_shortcut_animator) ViewAnimator mAddShortcutAnimator;
    @Bind(R.id.add_shortcut_button) Button mAddShortcutButton;

    /**
     * Both zappers are created in onActivityCreated and used only afterwards, from click handlers
     * and the shortcut callbacks.
     */
    private Zapper mErrorZapper;
    private Zapper mSuccessZapper;
    private SFInstantContact mContact;

    /**
     * Kept as a field because Picasso holds a Target only weakly; it is also the key that onPause
     * passes to cancelRequest.
     */
    private Target mFaceTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // On success, the cropped and decorated bitmap becomes the shortcut icon, with the
            // launcher drawable as fallback.
            broadcastShortcutIntent(bitmap, R.drawable.ic_launcher_instant);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Attempt to set appropriate fallback for the contact by passing null here
            broadcastShortcutIntent(null, R.drawable.ic_launcher_instant);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Returns a new instance of this fragment for the given contact.
     */
    public static InstantContactDetailFragment newInstance(SFInstantContact contact) {
        InstantContactDetailFragment fragment = new InstantContactDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT, contact);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instant_contact_detail, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports the screen name "InstantContactDetail" with an empty category.
        Analytics.with(getActivity()).screen(
                "",
                "InstantContactDetail");

        setHasOptionsMenu(true);
        // The arguments must have come from newInstance; a null contact throws before any view is
        // filled.
        mContact = getArguments().getParcelable(ARG_CONTACT);
        if (mContact == null) {
            throw new IllegalArgumentException("Contact argument is required");
        }
        mName.setText(mContact.getName());
        mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
        mSuccessZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).build();
        // properly set up the animator to start in the shortcut button child
        mAddShortcutAnimator.setAnimateFirstView(false);
        mAddShortcutAnimator.setDisplayedChild(ANIMATOR_CHILD_SHORTCUT_BUTTON);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause; while registered, the fragment receives
        // UserAvailableEvent and passes the user id to the face header.
        BusProvider.register(this);

        // no shortcut for pending contacts
        if (mContact.isPending()) {
            // Pending contacts get no shortcut control, and this is checked again on each resume.
            mAddShortcutAnimator.setVisibility(View.GONE);
        } else {
            mAddShortcutAnimator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
        // Cancelling a pending face load keeps mFaceTarget from broadcasting after the pause, and
        // because no callback will switch the animator back, it is reset to the button here.
        Picasso.with(getActivity()).cancelRequest(mFaceTarget);
        mAddShortcutAnimator.setDisplayedChild(ANIMATOR_CHILD_SHORTCUT_BUTTON);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.instant_contact, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The delete runs in the service on its own, so the activity finishes without waiting
            // for a result.
            case R.id.delete_contact:
                Intent service = new Intent(getActivity(), InstantTransferManagerIntentService.class);
                service.setAction("com.drabelor.action.DELETE_CONTACT");
                service.putExtra("com.drabelor.extra.CONTACT", mContact);
                getActivity().startService(service);
                // finish right away for visual feedback
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        // The face header is given the signed-in user's id together with the contact.
        mFaceHeader.setContact(event.getUser().getId(), mContact);
    }

    /**
     * When the save button is clicked, persist any changes to the contact
     * and finish the activity.
     */
    @OnClick(R.id.save_button)
    public void onSaveButtonClick() {
        // A null or zero-length name shows an error and keeps the screen open; a name of only
        // spaces passes this check.
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            mErrorZapper.zap(R.string.instant_error_name_empty);
        } else {

            // Builds a contact from mContact with the new name; the update service starts only
            // when the result differs by equals, so saving an unchanged name just finishes.
            SFInstantContact contact = new SFInstantContact.Builder(mContact)
                    .setName(getName())
                    .build();
            if (!mContact.equals(contact)) {
                Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
                intent.setAction("com.drabelor.action.UPDATE_CONTACT");
                intent.putExtra("com.drabelor.extra.CONTACT", contact);
                getActivity().startService(intent);
            }
            // Finishes in both cases, whether or not an update was sent.
            getActivity().finish();
        }
    }

    @OnClick(R.id.add_shortcut_button)
    public void onAddShortcutButtonClicked() {
        // The progress child stays shown until one of mFaceTarget's callbacks, or onPause, switches
        // back.
        mAddShortcutAnimator.setDisplayedChild(ANIMATOR_CHILD_PROGRESS);

        // The face is resized to a square of shortcut_icon_size, cropped to a circle, given a drop
        // shadow underneath and the instant overlay on top, in that order, before it reaches
        // mFaceTarget.
        FaceHelper.getInstance(getActivity())
                .loadContactFace(mContact.getUserId(), mContact.getId(), 0)
                .resizeDimen(R.dimen.shortcut_icon_size, R.dimen.shortcut_icon_size)
                .transform(CircleCropTransformation.getInstance())
                .transform(new UnderlayTransformation(getActivity(), R.drawable.shortcut_drop_shadow))
                // instant contact specific overlay
                .transform(new OverlayTransformation(getActivity(), R.drawable.instant_shortcut_overlay))
                .into(mFaceTarget);
    }

    public String getName() {
        // Reads the live EditText text, so this only works while the views are bound.
        return mName.getText().toString();
    }

    /**
     * Broadcasts the intent to add the quick contact shortcut to home screen.
     */
    private void broadcastShortcutIntent(final Bitmap icon, final @DrawableRes int fallback) {
        // Tracks "WidgetAdd" with type "InstantShortcut" on every broadcast, whether the face
        // loaded or failed.
        Analytics.with(getActivity()).track("WidgetAdd", new Properties().putValue("type", "InstantShortcut"));
        Intent intent = ShortcutUtils.buildInstantContactShortcutIntent(getActivity(), mContact, icon, fallback);
        // Launchers that listen for this install-shortcut action add the icon; the broadcast gives
        // no reply, so success is shown at once.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getActivity().sendBroadcast(intent);
        // Returns the animator to the button so another shortcut can be added.
        mAddShortcutAnimator.setDisplayedChild(ANIMATOR_CHILD_SHORTCUT_BUTTON);
        mSuccessZapper.zap(R.string.instant_shortcut_added);
    }
}
