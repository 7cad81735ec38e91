/*
 * Shows the messages of one support conversation and decides whether the message list or a
 * placeholder blinder is visible. The conversation comes from saved state or the launching intent.
 * When neither has one, it is looked up by id in the next conversation list posted on the Otto
 * bus, using the last segment of the launching URI. Each session-ready callback and each blinder
 * tap asks SupportManagerIntentService for the conversation list. The results come back as bus
 * events, which are handled only between onResume and onPause.
 */
package com.drabelor.ui.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.drabelor.R;
import com.drabelor.data.SFPushMessage;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SupportEvents;
import com.drabelor.event.UserInteractionEvent;
import com.drabelor.service.NotificationManagerIntentService;
import com.drabelor.service.SupportManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.BlinderFragment;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.squareup.otto.Subscribe;

public class SupportConversationDetailActivity extends SecureBaseFragmentActivity {
    /**
     * The same key is used for the launching intent extra and for the saved-instance bundle, so
     * onCreate can read either source.
     */
    public static final String EXTRA_SUPPORT_CONVERSATION =
            "com.drabelor.extra.SUPPORT_CONVERSATION";

    private SupportMessageListFragment mSupportMessageListFragment;
    private BlinderFragment mBlinderFragment;
    /**
     * Stays null until extras, saved state or a matching bus event supplies a conversation.
     * Whether it is null decides between blinder and list in onResumeFragments, and which message
     * the request handlers show.
     */
    private SFSupportConversation mSupportConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_conversation_detail);
        setSupportActionBar(R.id.toolbar);

        // Saved state is checked first, so a conversation found later from a bus event survives
        // recreation instead of falling back to an intent extra that may be null.
        if (savedInstanceState != null) {
            mSupportConversation =
                    savedInstanceState.getParcelable(EXTRA_SUPPORT_CONVERSATION);
        } else {
            mSupportConversation = getIntent().getParcelableExtra(EXTRA_SUPPORT_CONVERSATION);
        }

        // Both fragments are declared in the layout, so findFragmentById finds them. The click
        // listener is reattached because it is a field of this new activity instance.
        final FragmentManager fm = getSupportFragmentManager();
        mSupportMessageListFragment = (SupportMessageListFragment)
                fm.findFragmentById(R.id.support_message_list_fragment);
        mBlinderFragment = (BlinderFragment) fm.findFragmentById(R.id.blinder_fragment);
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events posted while the activity
        // is paused never reach these handlers.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (mSupportConversation != null) {
            // The conversation is handed over only once, so a fragment that already holds one is
            // not reset on every resume.
            if (!mSupportMessageListFragment.hasSupportConversation()) {
                mSupportMessageListFragment.setSupportConversation(mSupportConversation);
            }

            // Cancels the pending push notification for this conversation id only; other support
            // notifications remain.
            NotificationManagerIntentService.cancel(
                    this,
                    SFPushMessage.Type.NOTIFY_SUPPORT_CONVERSATION,
                    mSupportConversation.getId());

            // With a conversation the list is shown and the blinder hidden. The else branch does
            // the reverse, keeping the blinder up until a request event resolves it.
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(mBlinderFragment);
            ft.show(mSupportMessageListFragment);
            ft.commit();
        } else {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(mBlinderFragment);
            ft.hide(mSupportMessageListFragment);
            ft.commit();
        }
    }

    @Override
    protected void onSessionReady(Session session) {
        super.onSessionReady(session);

        // Every session-ready callback triggers a fetch. Its outcome arrives asynchronously
        // through the subscribed handlers below.
        onRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the conversation, even when null, under the key that onCreate reads back.
        outState.putParcelable(EXTRA_SUPPORT_CONVERSATION, mSupportConversation);
    }

    /*==============================================================================================
     * BlinderFragment callbacks
     *============================================================================================*/

    private final View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A retry happens only when a session exists; otherwise the tap does nothing.
            final Session session = SessionManager.getSession(
                    SupportConversationDetailActivity.this);
            if (session != null) {
                mBlinderFragment.showProgress();
                onRefresh();
            }
        }
    };

    /*==============================================================================================
     * Otto subscription handlers
     *============================================================================================*/

    @Subscribe
    public void onSupportConversationsAvailable(SupportEvents.ConversationListAvailableEvent event) {
        String conversationId;
        if (mSupportConversation == null) {
            conversationId = null;
        } else {
            conversationId = mSupportConversation.getId();
        }

        // Fall back to the conversation id in the launching URI
        if (conversationId == null) {
            // For example, a launching URI whose last path segment is "abc123" gives the id
            // "abc123". A URI with no path segments leaves the id null.
            final Uri uri = getIntent().getData();
            if (uri != null) {
                conversationId = uri.getLastPathSegment();
            }
        }

        // isEmpty covers both null and "", so the map is never queried without an id.
        if (!TextUtils.isEmpty(conversationId)) {
            final SFSupportConversation supportConversation =
                    event.getConversations().get(conversationId);
            // A changed copy replaces the field, but the fragment only receives it if it has no
            // conversation yet, so an already loaded fragment is not reset.
            if (supportConversation != null && !supportConversation.equals(mSupportConversation)) {
                mSupportConversation = supportConversation;
                if (!mSupportMessageListFragment.hasSupportConversation()) {
                    mSupportMessageListFragment.setSupportConversation(mSupportConversation);
                }
            }
        }
    }

    @Subscribe
    public void onRequestComplete(SupportEvents.ConversationListRequestCompletedEvent event) {
        // When the request completes and no conversation matched, the blinder shows a no-results
        // message; otherwise it transitions to the message list.
        if (mSupportConversation == null) {
            mBlinderFragment.showMessage(R.string.error_no_results_short);
        } else {
            mBlinderFragment.transitionTo(mSupportMessageListFragment);
        }
    }

    @Subscribe
    public void onRequestFailed(SupportEvents.ConversationListRequestFailedEvent event) {
        // A failure is reported only when nothing is displayed. With a conversation already
        // present, its messages stay visible.
        if (mSupportConversation == null) {
            mBlinderFragment.showMessage(R.string.error_network_short);
        }
    }

    @Subscribe
    public void onUserInteraction(UserInteractionEvent event) {
        startTimeout();
    }

    /*==============================================================================================
     * Internal/helper methods
     *============================================================================================*/

    private void onRefresh() {
        // Fire-and-forget request for the whole conversation list. The action string selects the
        // request in the service, and replies come back as bus events.
        final Intent service = new Intent(this, SupportManagerIntentService.class);
        service.setAction("com.drabelor.action.GET_SUPPORT_CONVERSATIONS");
        startService(service);
    }
}
