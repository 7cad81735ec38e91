/*
 * Shows a list of named shortcut amounts on top of the amount picker and reports the one the user
 * taps. The shortcut pairs live in one list that setShortcuts and clearShortcuts replace and that
 * the adapter reads by position, so the list can be filled before the view exists. Tapping a row
 * posts ShortcutAmountSelected on the shared event bus. The close button pops the back stack of
 * the fragment manager that holds this fragment.
 */
package com.drabelor.ui.pickers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ViewHolder;
import com.drabelor.widget.AbstractListAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class PickAmountShortcutsFragment extends Fragment {

    /**
     * Reads the outer fragment's shortcut list directly, so changes appear once
     * notifyDataSetChanged is called.
     */
    public class PickAmountShortcutsAdapter
            extends AbstractListAdapter<Pair<String, SFAmount>> {

        public PickAmountShortcutsAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The first use of a row inflates it and caches its title and amount views in a
            // ViewHolder tag; recycled rows skip the lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.pick_amount_shortcuts_list_item, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.setView(R.id.title, convertView.findViewById(R.id.title));
                viewHolder.setView(R.id.amount, convertView.findViewById(R.id.amount));
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            TextView title = (TextView)viewHolder.getView(R.id.title);
            TextView amount = (TextView)viewHolder.getView(R.id.amount);

            Pair<String, SFAmount> item = getItem(position);
            title.setText(item.first);
            // The amount is shown with format(true), the same formatting the picker uses in its
            // error messages.
            amount.setText(item.second.format(true));

            convertView.setContentDescription(getContentDescription(item));

            return convertView;
        }

        @Override
        protected String getContentDescription(Pair<String, SFAmount> item) {
            // Joins the title and the amount's string form with a comma for accessibility
            // services.
            return item.first + ", " + item.second;
        }

        @Override
        public Pair<String, SFAmount> getItem(int position) {
            return mShortcuts.get(position);
        }

        @Override
        public int getCount() {
            return mShortcuts.size();
        }
    }

    /**
     * Owned by this fragment and shared with the adapter; the setters replace its contents in
     * place.
     */
    private ArrayList<Pair<String, SFAmount>> mShortcuts = new ArrayList<>();
    private PickAmountShortcutsAdapter mAdapter;

    private View mCloseButton;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pick_amount_shortcuts_fragment, container, false);

        mCloseButton = view.findViewById(R.id.close);
        mListView = (ListView)view.findViewById(R.id.shortcuts_list);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One adapter per fragment instance; it is attached again to each newly created list view.
        if(mAdapter == null) {
            mAdapter = new PickAmountShortcutsAdapter(getActivity());
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mCloseButton.setOnClickListener(mOnClickListener);
    }

    public void setShortcuts(Collection<Pair<String, SFAmount>> shortcuts) {
        // Copies the entries, so later changes to the caller's collection do not affect the list.
        mShortcuts.clear();
        mShortcuts.addAll(shortcuts);

        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void clearShortcuts() {
        mShortcuts.clear();

        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean hasShortcuts() {
        return !mShortcuts.isEmpty();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(id == R.id.close) {
                // Popping the back stack undoes the entry that showed this panel, hiding it again.
                getFragmentManager().popBackStack();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes the same list the adapter draws from, so the posted amount
            // matches the tapped row.
            SFAmount amount = mShortcuts.get(position).second;
            BusProvider.getInstance().post(new PickAmountEvents.ShortcutAmountSelected(amount));
        }
    };
}
