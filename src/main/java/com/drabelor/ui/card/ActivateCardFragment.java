package com.drabelor.ui.card;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.data.SFCard;

/**
 * Shown in card management while the only card is ordered and not yet activated. It says so and
 * starts the activation wizard for that card.
 */
public class ActivateCardFragment extends Fragment {
    private static final String ARG_CARD = "card";

    public static ActivateCardFragment newInstance(SFCard card) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CARD, card);

        ActivateCardFragment fragment = new ActivateCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.unactivated_card_fragment, container, false);
        // Card management has nothing to postpone to, so only the activate button stays.
        root.findViewById(R.id.card_postpone).setVisibility(View.GONE);
        root.findViewById(R.id.card_activate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivateCardWizardActivity.class);
                intent.putExtra(ActivateCardWizardActivity.EXTRA_CARD, (SFCard) getArguments().getParcelable(ARG_CARD));
                startActivity(intent);
            }
        });
        return root;
    }
}
