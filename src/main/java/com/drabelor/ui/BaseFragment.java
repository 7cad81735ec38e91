/*
 * Gives subclasses a fixed outer layout. onCreateView is final and inflates a base layout, and
 * onViewCreated places the subclass's onCreateContentView result in its android.R.id.content
 * container. onActivityCreated finds or creates a BlinderFragment in the child fragment manager,
 * routes its clicks to the overridable onBlinderClick, and adds it if it is not yet added. The
 * blinder methods all forward to that fragment, so they need onActivityCreated to have run first.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.util.KeyboardUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * Kept from onCreateView so onViewCreated can pass the same inflater to onCreateContentView.
     */
    private LayoutInflater mInflater;

    private ViewGroup mContainer;
    private BlinderFragment mBlinderFragment;

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // Because this method is final, subclasses supply content only through
        // onCreateContentView.
        mInflater = inflater;
        return inflater.inflate(R.layout.base_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainer = (ViewGroup) view.findViewById(android.R.id.content);
        View contentView = onCreateContentView(mInflater, mContainer, savedInstanceState);
        mContainer.addView(contentView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();

        // After re-creation the child manager may already hold a restored blinder, and that one is
        // reused.
        mBlinderFragment = (BlinderFragment) fm.findFragmentById(R.id.blinder_container);
        if (mBlinderFragment == null) {
            mBlinderFragment = BlinderFragment.newInstance();
        }
        // The listener is set again on every pass because it belongs to this fragment instance.
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);

        // Only a blinder not yet in the child manager is committed into the container.
        if (!mBlinderFragment.isAdded()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.blinder_container, mBlinderFragment);
            ft.commit();
        }
    }

    private View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBlinderClick();
        }
    };

    protected void onBlinderClick() {
    }

    public abstract View onCreateContentView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        KeyboardUtils.hideSoftKeyboard(getActivity());
    }

    public boolean isBlinderShowing() {
        // The blinder counts as showing whenever its fragment is not hidden.
        return !mBlinderFragment.isHidden();
    }

    public void showBlinder() {
        mBlinderFragment.show();
    }

    public void hideBlinder() {
        mBlinderFragment.hide();
    }

    public void showBlinderProgress() {
        mBlinderFragment.showProgress();
    }

    public void showBlinderMessage(String text) {
        mBlinderFragment.showMessage(text);
    }

    public void showBlinderMessage(int resId) {
        mBlinderFragment.showMessage(resId);
    }

    public void finishBlinderProgress() {
        mBlinderFragment.finishProgress();
    }
}
