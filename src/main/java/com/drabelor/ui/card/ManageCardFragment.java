/*
 * Shows the card-management screen. It asks CardManagerIntentService for the user's cards and
 * receives them as event-bus events. It then puts an activation panel, a block/unblock panel or an
 * error view into its child container, depending on the card statuses. The bus is registered only
 * between onResume and onPause, so card events reach it only while it is resumed. Two flags, one
 * restored from saved state and one set in onActivityResult, tell setCards to keep an existing
 * child fragment instead of rebuilding it. onResume clears both flags at its end, so they only
 * affect card events delivered before that point.
 */
package com.drabelor.ui.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.ui.BaseFragment;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.Map;

public class ManageCardFragment extends BaseFragment implements DrawerListFragment {

    /**
     * Request codes
     */
    public static final int ACTIVATE_CARD = 3;
    /**
     * These public request codes are handled in onActivityResult. Their values differ from the
     * private verification codes 1 and 2, so the switch can tell every case apart.
     */
    public static final int RESET_PIN = 4;

    /**
     * Key under which onSaveInstanceState stores whether the activity was being recreated for a
     * configuration change; onActivityCreated reads it back.
     */
    private static final String PARAM_IS_CHANGING_CONFIGURATIONS = "com.drabelor.param.IS_CHANGING_CONFIGURATIONS";
    private static final String BLOCK_CARD_FRAGMENT_TAG = "BLOCK_CARD_TAG";
    private static final String ACTIVATE_CARD_FRAGMENT_TAG = "ACTIVATE_CARD_TAG";

    private boolean mIsChangingConfigurations = false;
    /**
     * Set after a verification result has been handled; read by setCards and cleared in onResume.
     */
    private boolean mIsReceivingActivityResult = false;

    private View mErrorView;

    /**
     * Requests
     */
    private static final int VERIFY_MUC_FOR_BLOCK = 1;
    /**
     * Nothing here starts requests with these codes; onActivityResult only relays their results to
     * the child tagged BLOCK_CARD_FRAGMENT_TAG.
     */
    private static final int VERIFY_MUC_FOR_UNBLOCK = 2;

    /**
     * Stays null until the first non-null card map arrives; onResume uses null to decide whether
     * to fetch.
     */
    private Map<String, SFCard> mCards;

    /**
     * Both are chosen by status in setCards and handed to the child fragment factories in
     * showFragment.
     */
    private SFCard mActiveCard;
    private SFCard mOrderedCard;
    private Zapper mZapper;

    public static ManageCardFragment newInstance() {
        return new ManageCardFragment();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.manage_card_fragment, container, false);
        mErrorView = root.findViewById(R.id.error);
        View callSupport = root.findViewById(R.id.call_support_button);

        mErrorView.setVisibility(View.GONE);
        callSupport.setOnClickListener(mOnClickListener);

        // Shows the short success messages for activation and PIN reset results.
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).build();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "CardManage");

        if (savedInstanceState != null) {
            mIsChangingConfigurations = savedInstanceState.getBoolean(PARAM_IS_CHANGING_CONFIGURATIONS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VERIFY_MUC_FOR_BLOCK:
            case VERIFY_MUC_FOR_UNBLOCK: {
                // If no block child is present, the result is dropped, but the flag below is still
                // set.
                Fragment blockCardFragment = getChildFragmentManager().findFragmentByTag(BLOCK_CARD_FRAGMENT_TAG);
                if (blockCardFragment != null) {
                    blockCardFragment.onActivityResult(requestCode, resultCode, data);
                }
                mIsReceivingActivityResult = true;
                break;
            }
            case ACTIVATE_CARD:
                // A cancelled or other result code shows nothing.
                if (resultCode == Activity.RESULT_OK) {
                    mZapper.zap(R.string.card_success_message);
                }
                break;
            case RESET_PIN:
                if (resultCode == Activity.RESULT_OK) {
                    mZapper.zap(R.string.reset_pin_success);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Fetches only while no map has been stored, for example on first resume or after a failed
        // download. Otherwise the cached cards stay and no request is sent.
        if (mCards == null) {
            showBlinderProgress();
            onRefresh();
        }

        mIsReceivingActivityResult = false;
        mIsChangingConfigurations = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the activity state at save time, for example true during a rotation, so the
        // recreated fragment knows to keep its child.
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, getActivity().isChangingConfigurations());
    }

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.drawer_manage_card);
    }

    @Override
    protected void onBlinderClick() {
        // Tapping the blinder retries the fetch with the progress shown again.
        showBlinderProgress();
        onRefresh();
    }

    @Subscribe
    public void onCardsAvailable(CardEvents.CardsAvailable event) {
        setCards(event.getCards());
    }

    @Subscribe
    public void onCardsCompleted(CardEvents.CardsCompleted event) {
        // On success nothing is done here, because the cards arrive through CardsAvailable. On
        // failure mCards stays null, so the next resume fetches again.
        if (!event.isSuccess()) {
            showBlinderMessage(R.string.error_network_short);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.call_support_button:
                    CustomerSupportUtils.call(getActivity());
                    break;
                default:
                    break;
            }
        }
    };

    public void onRefresh() {
        // Needs an attached activity. Results come back only as bus events, handled by
        // onCardsAvailable and onCardsCompleted.
        Intent i = new Intent(getActivity(), CardManagerIntentService.class);
        i.setAction("com.drabelor.action.GET_CARDS");
        getActivity().startService(i);
    }

    private void setCards(Map<String, SFCard> cards) {
        // A null map is ignored, leaving the previous cards, child fragment and blinder unchanged.
        if (cards != null) {
            mCards = cards;

            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null && (mIsChangingConfigurations || mIsReceivingActivityResult)) {
                /**
                 * The existing child fragment is kept after a configuration change or
                 * a returning activity result.
                 */
                finishBlinderProgress();
            } else {

                // Statuses other than these four are ignored. If several cards share a group, the
                // one iterated last wins. The fields are reset first, so only cards in this list
                // are used.
                mOrderedCard = null;
                mActiveCard = null;
                for (SFCard card : cards.values()) {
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

                // Example: only an ORDERED card gives the activation panel; an OPEN and an ORDERED
                // card give the block panel with both; no matching status gives the error view.
                if (mActiveCard == null && mOrderedCard == null) {
                    showCardStatusError();
                } else if (mActiveCard == null) {
                    showActivateCardFragment();
                } else {
                    showBlockCardFragment();
                }
                finishBlinderProgress();
            }
        }
    }

    private void removeCurrentFragment() {
        Fragment block = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (block != null) {
            // commitAllowingStateLoss lets this run even after state was saved, for example when a
            // bus event arrives late; the change may then be lost on restore.
            FragmentTransaction txn = getChildFragmentManager().beginTransaction();
            txn.remove(block);
            txn.commitAllowingStateLoss();
        }
    }

    private void showFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Does nothing when a child with the same tag is already shown, so that child keeps its
        // state and the error view is left as it is.
        if (fragment == null || !tag.equals(fragment.getTag())) {
            if (ACTIVATE_CARD_FRAGMENT_TAG.equals(tag)) {
                FragmentTransaction txn = getChildFragmentManager().beginTransaction();
                txn.replace(R.id.fragment_container, ActivateCardFragment.newInstance(mOrderedCard), tag);
                txn.commitAllowingStateLoss();
            } else if (BLOCK_CARD_FRAGMENT_TAG.equals(tag)) {
                FragmentTransaction txn = getChildFragmentManager().beginTransaction();
                txn.replace(R.id.fragment_container, BlockCardFragment.newInstance(mActiveCard, mOrderedCard), tag);
                txn.commitAllowingStateLoss();
            }
            mErrorView.setVisibility(View.GONE);
        }
    }

    private void showActivateCardFragment() {
        showFragment(ACTIVATE_CARD_FRAGMENT_TAG);
    }

    private void showBlockCardFragment() {
        showFragment(BLOCK_CARD_FRAGMENT_TAG);
    }

    private void showCardStatusError() {
        // The child is removed before the error view is shown, so only one of them is visible.
        removeCurrentFragment();
        mErrorView.setVisibility(View.VISIBLE);
    }

}
