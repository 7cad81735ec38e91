/*
 * Shows one support conversation as a message list under a subject-and-date header, and lets the
 * user reply to it or archive it. The conversation comes from arguments or saved state and goes
 * through setSupportConversation, which fills the header, reloads the adapter, scrolls to the end,
 * and refreshes the menu and title. Replies and archive toggles are sent as intents to
 * SupportManagerIntentService. Results return as bus events, received only between onResume and
 * onPause, which end the loading state or replace the conversation. Views are bound in
 * onCreateView and released in onDestroyView, while the adapter is kept across view recreation.
 */
package com.drabelor.ui.support;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.drabelor.R;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SupportEvents;
import com.drabelor.event.TransactionEvents;
import com.drabelor.event.UserInteractionEvent;
import com.drabelor.format.DateFormatter;
import com.drabelor.http.BaseApiClient;
import com.drabelor.security.TextSanitizer;
import com.drabelor.service.SupportManagerIntentService;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.util.SFDateUtils;
import com.drabelor.widget.SupportMessageListAdapter;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

public class SupportMessageListFragment extends Fragment {

	private static final String PARAM_SUPPORT_CONVERSATION = "SUPPORT_CONVERSATION";
	private static final String PARAM_IS_CHANGING_CONFIGURATIONS = "com.drabelor.IS_CHANGING_CONFIGURATIONS";

	@Bind(android.R.id.list)
	ListView mListView;
    @Bind(R.id.message)
    EditText mMessageView;
    @Bind(R.id.submit_button)
    View mSubmitButton;
    @Bind(R.id.loading)
    ProgressBar mLoadingView;

	/**
	 * The header row is inflated on each view creation and added to the list as non-selectable in
	 * onActivityCreated; its two text views show the subject and the creation date.
	 */
	private View mListHeaderView;
	private TextView mPrimaryHeaderView;
	private TextView mSecondaryHeaderView;

	/**
	 * The conversation currently shown; while null, both archive menu items are hidden and
	 * submitMessage sends nothing.
	 */
	private SFSupportConversation mSupportConversation;
	private SupportMessageListAdapter mListAdapter;

	/**
	 * The conversation is stored as a parcelable argument so it is still there when the system
	 * recreates the fragment; the no-argument factory leaves the fragment empty until
	 * setSupportConversation is called.
	 */
	public static SupportMessageListFragment newInstance(SFSupportConversation conversation) {
		SupportMessageListFragment fragment = new SupportMessageListFragment();
		Bundle args = new Bundle();
		args.putParcelable(PARAM_SUPPORT_CONVERSATION, conversation);
		fragment.setArguments(args);
		return fragment;
	}

	public static SupportMessageListFragment newInstance() {
		return new SupportMessageListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.support_message_list_fragment, container, false);
		ButterKnife.bind(this, view);

		// Inflated with no parent because the ListView attaches it itself as a header.
		mListHeaderView = inflater.inflate(R.layout.include_header, null, false);
		mPrimaryHeaderView = (TextView) ButterKnife.findById(mListHeaderView, R.id.primary_header);
		mSecondaryHeaderView = (TextView) ButterKnife.findById(mListHeaderView, R.id.secondary_header);
		mSecondaryHeaderView.setVisibility(View.VISIBLE);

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

		Analytics.with(getActivity()).screen("", "ConversationDetail");

		// The adapter is created once per fragment instance; the header is added to each new list,
		// before setAdapter because older ListView versions reject headers added afterwards.
		if (mListAdapter == null) {
			mListAdapter = new SupportMessageListAdapter(getActivity());
		}
		mListView.addHeaderView(mListHeaderView, null, false);

		mListView.setAdapter(mListAdapter);

		// A recreated view needs its header and list filled again from the current conversation.
		SFSupportConversation current = mSupportConversation;
		// Clearing the field first gets past the equality check in setSupportConversation, which
		// would otherwise skip filling the new views.
		mSupportConversation = null;
		setSupportConversation(current);

		// Saved state takes priority over arguments; setSupportConversation ignores null and equal
		// values, so a missing entry leaves the current conversation in place.
		if (savedInstanceState != null) {
			setSupportConversation(
					(SFSupportConversation) savedInstanceState.getParcelable(PARAM_SUPPORT_CONVERSATION));
		} else {
			Bundle args = getArguments();
			if (args != null) {
				setSupportConversation((SFSupportConversation) args.getParcelable(PARAM_SUPPORT_CONVERSATION));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Events posted while the fragment is paused are not delivered here.
		BusProvider.getInstance().register(this);
		// Matches the button to any text already in the field, such as text restored with the
		// view.
		mSubmitButton.setEnabled(isValid());
	}

	@Override
	public void onPause() {
		super.onPause();

		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, getActivity().isChangingConfigurations());
		outState.putParcelable(PARAM_SUPPORT_CONVERSATION, mSupportConversation);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.support_message_list, menu);

		MenuItem archiveMenuItem = menu.findItem(R.id.menu_item_archive);
		MenuItem unarchiveMenuItem = menu.findItem(R.id.menu_item_unarchive);

		// With no conversation neither action applies; otherwise exactly one of archive or
		// unarchive is visible, depending on the resolved flag.
		if (mSupportConversation == null) {
			archiveMenuItem.setVisible(false);
			unarchiveMenuItem.setVisible(false);
		} else {
			archiveMenuItem.setVisible(!mSupportConversation.isResolved());
			unarchiveMenuItem.setVisible(mSupportConversation.isResolved());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.menu_item_call_support: {
				CustomerSupportUtils.call(getActivity());
				break;
			}
			case R.id.menu_item_archive: {
				onToggleArchived();
				break;
			}
			case R.id.menu_item_unarchive: {
				// Both archive items call the same toggle, which flips whatever the current
				// resolved state is.
				onToggleArchived();
				break;
			}
			default: {
				handled = false;
			}
		}

		return handled;
	}

	/* BUS EVENT HANDLINGS */

	@Subscribe
	public void onTransactionAvailable(TransactionEvents.TransactionAvailableEvent event) {
		if (mListAdapter != null) {
			mListAdapter.onAttachmentAvailable(event.getTransaction());
		}
	}

	@Subscribe
	public void onTransactionRequestFailed(TransactionEvents.TransactionRequestFailedEvent event) {
		if (mListAdapter != null) {
			mListAdapter.onAttachmentUnavailable(event.getId());
		}
	}

	@Subscribe
	public void onSupportConversationsAvailable(SupportEvents.ConversationListAvailableEvent event) {
		if (mSupportConversation != null) {
			// Finds the shown conversation by id in the refreshed map; setSupportConversation
			// ignores a null or unchanged result.
			SFSupportConversation conversation = event.getConversations()
					.get(mSupportConversation.getId());
			setSupportConversation(conversation);
		}
	}

	@Subscribe
	public void onNewMessageRequestCompleted(SupportEvents.NewMessageRequestCompletedEvent event) {
		setLoading(false);
		// Clearing the text fires the watcher, so onTextEntered disables the submit button again.
		mMessageView.setText(null);
	}

	@Subscribe
	public void onNewMessageRequestFailed(SupportEvents.NewMessageRequestFailedEvent event) {
		setLoading(false);
		Toast.makeText(getActivity(), R.string.error_support_message_create_failed, Toast.LENGTH_LONG).show();
	}

	public void setSupportConversation(SFSupportConversation conversation) {
		// Null is ignored and an equal conversation is skipped, so repeated refreshes with
		// unchanged data do not reset the list or its scroll position.
		if (conversation != null && !conversation.equals(mSupportConversation)) {
			mSupportConversation = conversation;

			mPrimaryHeaderView.setText(conversation.getSubject());

			FastDateFormat dateFormat;
			// The year is shown only for conversations created in an earlier year than the current
			// one.
			if (SFDateUtils.isSameYear(new Date(), conversation.getCreatedAt())) {
				dateFormat = DateFormatter.getFormatterWithFormat("EEEE, MMMM d");
			} else {
				dateFormat = DateFormatter.getFormatterWithFormat("EEEE, MMMM d, yyyy");
			}
			mSecondaryHeaderView.setText(dateFormat.format(conversation.getCreatedAt()));
			mListAdapter.clear();
			mListAdapter.addAll(conversation.getMessages().values());
			mListAdapter.sort();

			// Targets the row after the last message: 5 messages, 1 header and no footer give 6,
			// while the rows are numbered 0 to 5, so the list scrolls to the newest end.
			int position = mListAdapter.getCount() + mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
			mListView.setSelectionFromTop(position, 0);

			FragmentActivity activity = getActivity();
			// Skipped while the fragment is not attached to an activity.
			if (activity != null) {
				activity.supportInvalidateOptionsMenu();
				activity.setTitle(conversation.getSubject());
			}
		}
	}

	public boolean hasSupportConversation() {
		return mSupportConversation != null;
	}

	private void setLoading(boolean isLoading) {
		// INVISIBLE rather than GONE keeps each view's space in the layout while the spinner and
		// the button swap.
		mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
		mSubmitButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
	}

	private boolean isValid() {
		// Text made only of whitespace counts as empty.
		return !TextUtils.isEmpty(mMessageView.getText().toString().trim());
	}

	private void onToggleArchived() {
		// Builds a copy with the resolved flag flipped and leaves the shown conversation
		// unchanged; this is reached only from menu items that are hidden while no conversation is
		// set.
		SFSupportConversation newConversation =
			new SFSupportConversation.Builder(mSupportConversation).setIsResolved(!mSupportConversation.isResolved()).build();

		Intent intent = new Intent(getActivity(), SupportManagerIntentService.class);
		intent.setAction("com.drabelor.action.UPDATE_SUPPORT_CONVERSATION");
		intent.putExtra("com.drabelor.extra.SUPPORT_CONVERSATION", newConversation);
		getActivity().startService(intent);
		// The screen closes right after the update is sent, without waiting for the service's
		// result.
		getActivity().finish();
	}

	@OnClick(R.id.submit_button)
	protected void submitMessage() {
		if (isValid() && mSupportConversation != null) {
			// The spinner stays until a completed or failed bus event arrives.
			setLoading(true);

			String body = mMessageView.getText().toString();
			// Trimmed and sanitized, so the sent body can differ from the text shown in the field.
			body = TextSanitizer.strip(body.trim());

			SFSupportMessage.Builder builder = new SFSupportMessage.Builder();
			builder.setConversationId(mSupportConversation.getId());
			builder.setBody(body);
			// The user's own message is sent already marked as read.
			builder.setIsRead(true);
			builder.setUserAgent(BaseApiClient.getUserAgent());

			Intent intent = new Intent(getActivity(), SupportManagerIntentService.class);
			intent.setAction("com.drabelor.action.NEW_SUPPORT_MESSAGE");
			intent.putExtra("com.drabelor.extra.SUPPORT_MESSAGE", builder.build());
			getActivity().startService(intent);
		}
	}

	@OnTextChanged(value = R.id.message, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
	protected void onTextEntered() {
		// Called after every edit; the posted UserInteractionEvent tells other bus subscribers
		// that the user is active.
		mSubmitButton.setEnabled(isValid());
		BusProvider.post(new UserInteractionEvent());
	}
}
