/*
 * Lets the user answer an incoming Instant Transfer contact request. Ignore rejects the request
 * through InstantTransferManagerIntentService and finishes the activity. Accept sends the approve
 * action and animates from the respond layout to a child AuthCodeFragment, where the user enters a
 * PIN. Bus events drive the rest: an entered code sends the confirm action with the PIN, a resend
 * request sends approve again, success pops the back stack, and failure shows an error and resets
 * the code fragment. mState records which of the two panels is in front; onBackPressed uses it to
 * slide back from the PIN panel, and it is saved with the child fragment reference across
 * recreation.
 */
package com.drabelor.ui.instant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ScrollView;

import com.drabelor.R;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFUser;
import com.drabelor.event.AuthCodeEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.ui.AuthCodeFragment;
import com.drabelor.widget.FaceHeaderView;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

public class InstantContactRequestDetailFragment extends Fragment {

    private static final String ARG_CONTACT = "ARG_CONTACT";
    private static final String AUTH_CODE_FRAGMENT = "AUTH_CODE_FRAGMENT";
    /**
     * The respond panel with Ignore and Accept is in front.
     */
    private static final int STATE_RESPOND = 0;
    /**
     * The PIN panel is in front, after Accept.
     */
    private static final int STATE_AUTH = 1;
    private static final String PARAM_STATE = "STATE";

    private FaceHeaderView mFaceHeader;
    private Button mIgnoreButton;
    private Button mAcceptButton;
    private AuthCodeFragment mAuthCodeFragment;
    private ViewGroup mAuthCodeContainer;
    private ViewGroup mRespondLayout;
    /**
     * Stays null until UserAvailableEvent arrives; while it is null, each resume asks the user
     * service again.
     */
    private SFUser mUser;
    private int mState;
    private ScrollView mScrollView;
    private SFInstantContact mContact;
    private Zapper mZapper;

    /**
     * One listener serves both buttons and picks the action by view id; any other id does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.contact_request_ignore:
                    onIgnore();
                    break;
                case R.id.contact_request_accept:
                    onAccept();
                    break;
            }
        }
    };

    /**
     * Returns a new instance of this fragment for the given contact.
     */
    public static InstantContactRequestDetailFragment newInstance(SFInstantContact contact) {
        InstantContactRequestDetailFragment fragment = new InstantContactRequestDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT, contact);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instant_contact_request_detail, container, false);
        mFaceHeader = (FaceHeaderView) view.findViewById(R.id.contact_face_header);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        mRespondLayout = (ViewGroup) view.findViewById(R.id.respond_layout);
        mIgnoreButton = (Button) view.findViewById(R.id.contact_request_ignore);
        mAcceptButton = (Button) view.findViewById(R.id.contact_request_accept);
        mAuthCodeContainer = (ViewGroup) view.findViewById(R.id.auth_code_fragment);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen(
                "",
                "InstantContactRequestDetail");

        // Runs before mContact is read; it restores mState and the child fragment, or adds a fresh
        // AuthCodeFragment.
        instantiateFragments(savedInstanceState);
        mContact = getArguments().getParcelable(ARG_CONTACT);
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
        mIgnoreButton.setOnClickListener(mOnClickListener);
        mAcceptButton.setOnClickListener(mOnClickListener);
    }

    @Override public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events posted while paused do not reach this
        // fragment.
        BusProvider.getInstance().register(this);
        if (mUser == null) {
            // try to get the user if it's not present
            Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_USER");
            getActivity().startService(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After recreation, instantiateFragments looks this reference up again under the same key.
        getChildFragmentManager().putFragment(outState, AUTH_CODE_FRAGMENT, mAuthCodeFragment);
        outState.putInt(PARAM_STATE, mState);
    }

    @Subscribe public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        mUser = event.getUser();
        // The face header needs the signed-in user's id alongside the contact.
        mFaceHeader.setContact(event.getUser().getId(), mContact);
    }

    @Subscribe public void onAuthCodeEntered(AuthCodeEvents.CodeEntered event) {
        // Progress stays on until a confirm result arrives; on failure, reset below clears it so
        // the user can type again.
        mAuthCodeFragment.showProgress();
        Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.CONFIRM_CONTACT");
        intent.putExtra("com.drabelor.extra.CONTACT", mContact);
        intent.putExtra("com.drabelor.extra.PIN", event.getAuthCode().toString());
        getActivity().startService(intent);
    }

    @Subscribe public void onResendAuthCode(AuthCodeEvents.ResendCode event) {
        Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        // Resending uses the same approve action as Accept.
        intent.setAction("com.drabelor.action.APPROVE_CONTACT_REQUEST");
        intent.putExtra("com.drabelor.extra.CONTACT", mContact);
        getActivity().startService(intent);
    }

    /**
     * InstantConfirmActivity also subscribes to this event and finishes or navigates up on its
     * own.
     */
    @Subscribe public void onContactConfirmCompleted(InstantContactEvents.ConfirmRequestCompleted event) {
        // close this view once the contact is confirmed
        getFragmentManager().popBackStack();
    }

    @Subscribe public void onContactConfirmFailed(InstantContactEvents.ConfirmRequestFailed event) {
        // HTTP 401 means the PIN was rejected; any other response code shows the generic error.
        if (event.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            mZapper.zap(getString(R.string.instant_confirm_error_pin));
        } else {
            mZapper.zap(getString(R.string.instant_confirm_error_generic));
        }
        mAuthCodeFragment.reset();
    }

    /**
     * Returns true when it consumed the back press by leaving the PIN panel, and false so the
     * caller handles back as usual.
     */
    public boolean onBackPressed() {
        if (mState == STATE_AUTH) {
            // The state flips before the animation starts, so a second back press during it falls
            // through.
            mState = STATE_RESPOND;

            // Fades the PIN panel while sliding it down by its own height, and hides it only when
            // the animation ends.
            mAuthCodeContainer.animate().alpha(0f).translationY(mAuthCodeContainer.getHeight()).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAuthCodeContainer.setVisibility(View.GONE);
                        }
                    }
            );
            mRespondLayout.setVisibility(View.VISIBLE);
            // Clearing the listener stops the one left by onAccept from hiding the respond layout
            // again when this fade ends.
            mRespondLayout.animate().alpha(1f).setListener(null);
            return true;
        }
        return false;
    }

    private void onIgnore() {
        Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.REJECT_CONTACT_REQUEST");
        intent.putExtra("com.drabelor.extra.CONTACT", mContact);
        getActivity().startService(intent);

        // close the view on ignore
        getActivity().finish();
    }


    private void onAccept() {
        Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.APPROVE_CONTACT_REQUEST");
        intent.putExtra("com.drabelor.extra.CONTACT", mContact);
        getActivity().startService(intent);

        // Set before the animation so that onBackPressed can undo it right away.
        mState = STATE_AUTH;

        // show the PIN screen
        mRespondLayout.animate().alpha(0f).setListener(
                new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        mRespondLayout.setVisibility(View.GONE);
                    }
                }
        );
        mAuthCodeContainer.setVisibility(View.VISIBLE);
        // Alpha starts at 0 so the fade-in is visible, and translationY returns to 0 after
        // onBackPressed moved the panel down.
        mAuthCodeContainer.setAlpha(0f);
        mAuthCodeContainer.animate().alpha(1f).translationY(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(300)
                .setListener(null);

        // scroll down to the PIN view after the medium animation time
        mScrollView.postDelayed(new Runnable() {
            @Override public void run() {
                // Scrolls by one viewport height to bring the PIN panel into view; the delay lets
                // the panels finish swapping first.
                mScrollView.smoothScrollBy(0, mScrollView.getHeight());
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    ///////////////////////////
    //------ FRAGMENTS ------//
    ///////////////////////////

    private void instantiateFragments(Bundle savedState) {
        // Uses the child fragment manager, so the AuthCodeFragment lives inside this fragment's
        // auth_code_fragment container.
        FragmentManager fm = getChildFragmentManager();
        if (savedState != null) {
            // On a fresh start, mState keeps its default of 0, which is STATE_RESPOND.
            mState = savedState.getInt(PARAM_STATE);
            mAuthCodeFragment = (AuthCodeFragment) fm.getFragment(savedState, AUTH_CODE_FRAGMENT);
        }
        if (mAuthCodeFragment == null) {
            mAuthCodeFragment = AuthCodeFragment.newInstance();
        }
        // A restored fragment is already added, so only a new one is committed, tagged
        // AUTH_CODE_FRAGMENT.
        if (!mAuthCodeFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.auth_code_fragment, mAuthCodeFragment, AUTH_CODE_FRAGMENT);
            transaction.commit();
        }
    }
}
