/*
 * Interstitial for a user whose cards are only ordered. On resume it requests the cards once. When
 * they arrive over the bus, it stays and hides the progress if every card is ORDERED; otherwise it
 * posts a card_postpone click to leave. Both buttons only post FragmentItemClicked events carrying
 * their view id, for whatever listens on the bus. A failed download also posts card_postpone.
 */
package com.drabelor.ui.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.ui.BaseFragment;
import com.drabelor.util.SFLog;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.Map;

public class UnactivatedCardFragment extends BaseFragment {
    private Map<String, SFCard> mCards;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.unactivated_card_fragment, container, false);
        // Uses the generated ViewBinder to attach the button listeners; onDestroyView undoes the
        // binding.
        ButterKnife.bind(this, root);
        return root;
    }
    
    public static UnactivatedCardFragment newInstance() {
        return new UnactivatedCardFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "ActivateCardInterstitial");
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Requests again only while no card map has been received.
        if (mCards == null) {
            Intent i = new Intent(getActivity(), CardManagerIntentService.class);
            i.setAction("com.drabelor.action.GET_CARDS");
            getActivity().startService(i);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.card_activate_now)
    public void activateCard() {
        BusProvider.getInstance().post(new FragmentItemClicked(R.id.card_activate_now));
    }

    @OnClick(R.id.card_postpone)
    public void postponeAlert() {
        BusProvider.post(new FragmentItemClicked(R.id.card_postpone));
    }

    @Subscribe
    public void onCardStatusAvailable(CardEvents.CardsAvailable event) {
        mCards = event.getCards();
        // Example: with statuses ORDERED and OPEN, the OPEN card triggers postponeAlert and the
        // progress is never finished. An empty map finishes the progress and stays.
        for (SFCard card : mCards.values()) {
            if (!SFCard.CardStatus.ORDERED.equals(card.getCardStatus())) {
                postponeAlert();
                return;
            }
        }
        finishBlinderProgress();
    }

    @Subscribe
    public void onCardsCompleted(CardEvents.CardsCompleted event) {
        // On success nothing is done here, because the cards are handled by onCardStatusAvailable.
        if (!event.isSuccess()) {
            SFLog.e("Leaving UnactivatedCardFragment since failed to download card status");
            postponeAlert();
        }
    }
}
