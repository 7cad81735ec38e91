/*
 * Shows the active card with a block or unblock control, an optional reset-PIN button and an
 * activate button for an ordered card, and drives block and unblock requests. A block or unblock
 * click first opens UnlockActivity with the VERIFY action for a result. Only a RESULT_OK in
 * onActivityResult sends the matching action and card id to CardManagerIntentService while the
 * animator shows progress. Completion and failure events from the bus then restore a button child.
 * mIsLoading follows whichever child setButtonChild last chose and is saved and restored, so a
 * pending request still shows progress after recreation.
 */
package com.drabelor.ui.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.ui.unlock.UnlockActivity;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.widget.SimpleCardView;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

public class BlockCardFragment extends Fragment {

    /**
     * Child indices inside mButtonAnimator; setButtonChild derives mIsLoading from which one is
     * requested.
     */
    private static final int ANIMATOR_CHILD_BLOCK = 0;
    private static final int ANIMATOR_CHILD_UNBLOCK = 1;
    private static final int ANIMATOR_CHILD_PROGRESS = 2;

    private static final String ARG_ACTIVE_CARD = "active-card";
    private static final String ARG_ORDERED_CARD = "ordered-card";

    /**
     * Bundle key under which onSaveInstanceState stores mIsLoading and onActivityCreated reads it
     * back.
     */
    private static final String PARAM_IS_LOADING = "com.drabelor.ui.IS_LOADING";

    /**
     * Request codes for the verification activity; onActivityResult switches on them to decide
     * whether a successful verification blocks or unblocks.
     */
    private static final int VERIFY_MUC_FOR_BLOCK = 1;
    private static final int VERIFY_MUC_FOR_UNBLOCK = 2;

    private SimpleCardView mSimpleCardView;
    private ViewAnimator mButtonAnimator;
    private TextView mCardStatusSummaryView;

    private View mBlockCardButton;
    private View mUnblockCardButton;
    private View mResetPinButton;
    private View mActivateCardButton;

    private SFCard mActiveCard;

    private SFCard mOrderedCard;

    /**
     * True while a block or unblock request is pending; written by setButtonChild and restored in
     * onActivityCreated.
     */
    private boolean mIsLoading;

    private Zapper mErrorZapper;

    /**
     * activeCard must be non-null because populateViews reads its status; orderedCard may be null,
     * which hides the activate button.
     */
    public static BlockCardFragment newInstance(@NonNull SFCard activeCard, SFCard orderedCard) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACTIVE_CARD, activeCard);
        args.putParcelable(ARG_ORDERED_CARD, orderedCard);

        BlockCardFragment fragment = new BlockCardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_card_fragment, container, false);

        mSimpleCardView = (SimpleCardView) view.findViewById(R.id.simple_card);
        mButtonAnimator = (ViewAnimator) view.findViewById(R.id.block_card_animator);
        mBlockCardButton = view.findViewById(R.id.block_card_button);
        mUnblockCardButton = view.findViewById(R.id.unblock_card_button);
        mResetPinButton = view.findViewById(R.id.reset_pin_button);
        mActivateCardButton = view.findViewById(R.id.activate_card_button);
        mCardStatusSummaryView = (TextView) view.findViewById(R.id.card_status_summary);

        // All four buttons share one listener that dispatches on the clicked view's id.
        mBlockCardButton.setOnClickListener(mOnClickListener);
        mUnblockCardButton.setOnClickListener(mOnClickListener);
        mResetPinButton.setOnClickListener(mOnClickListener);
        mActivateCardButton.setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments fail fast here, before any view code can dereference a null card.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing required fragment arguments!");
        }

        mActiveCard = args.getParcelable(ARG_ACTIVE_CARD);
        mOrderedCard = args.getParcelable(ARG_ORDERED_CARD);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is restored before populateViews runs, so a pending request keeps the progress
        // child instead of being replaced by the block or unblock child.
        if (savedInstanceState != null) {
            mIsLoading = savedInstanceState.getBoolean(PARAM_IS_LOADING);
        } else {
            mIsLoading = false;
        }

        mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error)
                .build();

        populateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events are received only between onResume and onPause. If a request is still pending,
        // the progress child is shown again.
        BusProvider.getInstance().register(this);
        if (mIsLoading) {
            setButtonChild(ANIMATOR_CHILD_PROGRESS);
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

        outState.putBoolean(PARAM_IS_LOADING, mIsLoading);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK continues to the service call; a cancelled verification leaves the
        // buttons as they were, and unknown request codes are ignored.
        switch (requestCode) {
            case VERIFY_MUC_FOR_BLOCK:
                if (resultCode == Activity.RESULT_OK) {
                    startBlockCardRequest();
                }
                break;

            case VERIFY_MUC_FOR_UNBLOCK:
                if (resultCode == Activity.RESULT_OK) {
                    startUnblockCardRequest();
                }
                break;
        }
    }

    @Subscribe
    public void onCardsAvailable(CardEvents.CardsAvailable event) {
        // Both fields are cleared and rebuilt from the event. When several cards share a category,
        // the last one iterated wins, and statuses other than the four listed are skipped.
        // Example: one ORDERED card and one BLOCKED card give mOrderedCard = ordered and
        // mActiveCard = blocked, so populateViews shows unblock plus activate. If no card is OPEN,
        // BLOCKED or INTERNAL_BLOCKED, an IllegalStateException is thrown.
        mActiveCard = null;
        mOrderedCard = null;

        for (SFCard card : event.getCards().values()) {
            switch (card.getCardStatus()) {
                case ORDERED:
                    mOrderedCard = card;
                    break;

                case OPEN:
                case BLOCKED:
                case INTERNAL_BLOCKED:
                    mActiveCard = card;
                    break;
            }
        }

        if (mActiveCard == null) {
            throw new IllegalStateException("No active cards!");
        }

        populateViews();
    }

    @Subscribe
    public void onSuspendGroupCompleted(CardEvents.BlockCardCompletedEvent event) {
        // A completed block leaves the card blocked, so the unblock child is shown, which also
        // clears mIsLoading.
        setButtonChild(ANIMATOR_CHILD_UNBLOCK);
    }

    @Subscribe
    public void onSuspendGroupFailed(CardEvents.BlockCardFailedEvent event) {
        // Something went wrong...
        setButtonChild(ANIMATOR_CHILD_BLOCK);
        mErrorZapper.zap(getString(R.string.error_block_card_failed));
    }

    @Subscribe
    public void onOpenGroupCompleted(CardEvents.UnblockCardCompletedEvent event) {
        // A completed unblock leaves the card open, so the block child is shown again.
        setButtonChild(ANIMATOR_CHILD_BLOCK);
    }

    @Subscribe
    public void onOpenGroupFailed(CardEvents.UnblockCardFailedEvent event) {
        // Something went wrong...
        setButtonChild(ANIMATOR_CHILD_UNBLOCK);
        mErrorZapper.zap(getString(R.string.error_unblock_card_failed));
    }

    /**
     * Every displayed-child change goes through here so mIsLoading stays in step.
     * setDisplayedChild is skipped when the requested child is already shown.
     */
    private void setButtonChild(int child) {
        switch (child) {
            case ANIMATOR_CHILD_BLOCK:
            case ANIMATOR_CHILD_UNBLOCK:
                mIsLoading = false;
                break;

            case ANIMATOR_CHILD_PROGRESS:
                mIsLoading = true;
                break;
        }

        if (mButtonAnimator.getDisplayedChild() != child) {
            mButtonAnimator.setDisplayedChild(child);
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void populateViews() {
        // Maps the card status to controls. OPEN gets the block child, reset PIN and the block
        // summary. BLOCKED gets the unblock child with reset PIN hidden. Any other status, such as
        // INTERNAL_BLOCKED, hides both controls and shows the locked summary. While loading, the
        // animator is left on progress.
        mSimpleCardView.setCard(mActiveCard);

        switch (mActiveCard.getCardStatus()) {
            case OPEN:
                if (!mIsLoading) {
                    setButtonChild(ANIMATOR_CHILD_BLOCK);
                }
                mButtonAnimator.setVisibility(View.VISIBLE);
                mResetPinButton.setVisibility(View.VISIBLE);
                mCardStatusSummaryView.setText(R.string.block_card_summary);
                break;

            case BLOCKED:
                if (!mIsLoading) {
                    setButtonChild(ANIMATOR_CHILD_UNBLOCK);
                }

                mButtonAnimator.setVisibility(View.VISIBLE);
                mResetPinButton.setVisibility(View.GONE);
                mCardStatusSummaryView.setText(R.string.unblock_card_summary);
                break;

            default:
                mButtonAnimator.setVisibility(View.GONE);
                mResetPinButton.setVisibility(View.GONE);
                mCardStatusSummaryView.setText(R.string.locked_card_summary);
                break;
        }

        // The activate button is visible only when an ordered card is known.
        if (mOrderedCard != null) {
            mActivateCardButton.setVisibility(View.VISIBLE);
        } else {
            mActivateCardButton.setVisibility(View.GONE);
        }
    }

    private void startBlockCardRequest() {
        // Progress is shown before the service starts. The bus handlers above later replace it
        // with the block or unblock child.
        setButtonChild(ANIMATOR_CHILD_PROGRESS);

        Intent service = new Intent(getActivity(), CardManagerIntentService.class);
        service.setAction("com.drabelor.action.BLOCK_CARD");
        service.putExtra("com.drabelor.extra.CARD_ID", mActiveCard.getCardId());

        getActivity().startService(service);
    }

    private void startUnblockCardRequest() {
        setButtonChild(ANIMATOR_CHILD_PROGRESS);

        Intent service = new Intent(getActivity(), CardManagerIntentService.class);
        service.setAction("com.drabelor.action.UNBLOCK_CARD");
        service.putExtra("com.drabelor.extra.CARD_ID", mActiveCard.getCardId());

        getActivity().startService(service);
    }

    /**
     * Verification is started from the parent fragment when this one is nested. The
     * VERIFY_MUC_FOR_BLOCK request code tells onActivityResult to block after success.
     */
    private void onBlockCardButtonClicked() {
        Intent intent = new Intent(getActivity(), UnlockActivity.class);
        intent.setAction("com.drabelor.ui.action.VERIFY");

        Fragment requestingFragment = this;
        if (getParentFragment() != null) {
            requestingFragment = getParentFragment();
        }

        requestingFragment.startActivityForResult(intent, VERIFY_MUC_FOR_BLOCK);
    }

    /**
     * Same flow as blocking, but VERIFY_MUC_FOR_UNBLOCK makes onActivityResult start the unblock
     * request.
     */
    private void onUnblockCardButtonClicked() {
        Intent intent = new Intent(getActivity(), UnlockActivity.class);
        intent.setAction("com.drabelor.ui.action.VERIFY");

        Fragment requestingFragment = this;
        if (getParentFragment() != null) {
            requestingFragment = getParentFragment();
        }

        requestingFragment.startActivityForResult(intent, VERIFY_MUC_FOR_UNBLOCK);
    }

    private void onResetPinButtonClicked() {
        // The reset-PIN wizard receives the active card and is started for a result from the
        // parent fragment when nested.
        Intent intent = new Intent(getActivity(), ResetPinWizardActivity.class);
        intent.putExtra("card", mActiveCard);
        Fragment requestingFragment = getParentFragment() != null ? getParentFragment() : this;
        requestingFragment.startActivityForResult(intent, ManageCardFragment.RESET_PIN);
    }

    private void onActivateCardButtonClicked() {
        // The activation wizard receives the ordered card and is started without a result.
        Intent intent = new Intent(getActivity(), ActivateCardWizardActivity.class);
        intent.putExtra("card", mOrderedCard);
        startActivity(intent);
    }

    private void onCallSupportButtonClicked() {
        CustomerSupportUtils.call(getActivity());
    }

    /**
     * Ids without a matching case are ignored. The method synchronizes on this anonymous listener
     * instance.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public synchronized void onClick(View v) {
            switch (v.getId()) {
                case R.id.call_support_button:
                    onCallSupportButtonClicked();
                    break;

                case R.id.block_card_button:
                    onBlockCardButtonClicked();
                    break;

                case R.id.unblock_card_button:
                    onUnblockCardButtonClicked();
                    break;

                case R.id.reset_pin_button:
                    onResetPinButtonClicked();
                    break;

                case R.id.activate_card_button:
                    onActivateCardButtonClicked();
                    break;
            }

        }
    };
}
