/*
 * Shows a fixed success header, an HTML message and a submit button; a click is posted on the bus
 * as a FragmentItemClicked carrying the button's id, for the host to handle. The message comes
 * from the arguments on first creation or from saved state on recreation, and is kept in mMessage
 * so it can be saved again.
 */
package com.drabelor.ui.deposit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;

public class DepositSuccessFragment extends Fragment {

    private static final String ARG_MESSAGE = "com.drabelor.arg.MESSAGE";

    private Button mSubmitButton;
    private TextView mPrimaryHeaderView;
    private TextView mMessageView;

    /**
     * Last message shown; written out in onSaveInstanceState.
     */
    private String mMessage;

    public static DepositSuccessFragment newInstance(String message) {
        DepositSuccessFragment fragment = new DepositSuccessFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.deposit_success_fragment, container, false);

        mPrimaryHeaderView = (TextView) v.findViewById(R.id.primary_header);
        mPrimaryHeaderView.setText(R.string.rdc_primary_header_success);
        mMessageView = (TextView) v.findViewById(R.id.message);
        mSubmitButton = (Button) v.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mOnClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh fragment reads its arguments, which may be absent; a recreated one reads its
        // saved state.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                setMessage(getArguments().getString(ARG_MESSAGE));
            }
        } else {
            setMessage(savedInstanceState.getString(ARG_MESSAGE));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_MESSAGE, mMessage);
    }

    public void setMessage(String message) {
        // A null or unchanged message is ignored; mMessageView must already exist, so this works
        // only after onCreateView.
        if (message != null && !message.equals(mMessage)) {
            mMessage = message;
            // Html.fromHtml turns markup tags in the message into styled text.
            mMessageView.setText(Html.fromHtml(message));
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit_button:
                    // The fragment takes no action itself; the host activity subscribes to this
                    // event.
                    BusProvider.getInstance().post(new FragmentItemClicked(v.getId()));
                    break;
            }
        }
    };

}
