/*
 * Shows a two-pane category picker: the left list holds top-level folders, and the right list
 * holds the children of the selected folder. A search box in the action bar filters every child
 * category, grouped under folder section headers. Data arrives through setCategories, which fills
 * three static lists shared by all instances, rebuilds the folder list and flattens the children
 * into the search data. onResume repopulates from those statics, so a recreated fragment shows the
 * last data without another call. Scroll positions, query text and the selected folder and
 * category travel through the saved-instance Bundle and are applied when the lists are next
 * populated. Picking a leaf category notifies the registered OnCategorySelectedListener, while
 * picking a folder only changes the right-hand list.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFCategory;
import com.drabelor.util.KeyboardUtils;
import com.drabelor.util.ViewHolder;
import com.drabelor.widget.CategoryPickerListAdapter;
import com.drabelor.widget.FilterableSectionedListAdapter;
import com.drabelor.widget.SectionedListAdapter.Section;
import com.drabelor.widget.SectionedListAdapter.SectionHeaderViewProvider;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

public class CategoryPickerFragment extends Fragment {
    private static final String PARAM_PRIMARY_LIST_POSITION =
            "com.drabelor.ui.PRIMARY_LIST_POSITION";
    private static final String PARAM_SECONDARY_LIST_POSITION =
            "com.drabelor.ui.SECONDARY_LIST_POSITION";
    private static final String PARAM_PRIMARY_LIST_OFFSET =
            "com.drabelor.ui.PRIMARY_LIST_OFFSET";
    private static final String PARAM_SECONDARY_LIST_OFFSET =
            "com.drabelor.ui.SECONDARY_LIST_OFFSET";
    private static final String PARAM_SEARCH_QUERY_TEXT =
            "com.drabelor.ui.SEARCH_QUERY_TEXT";
    private static final String PARAM_SELECTED_FOLDER =
            "com.drabelor.ui.SELECTED_FOLDER";
    private static final String PARAM_SELECTED_CATEGORY =
            "com.drabelor.ui.SELECTED_CATEGORY";

    /**
     * Static, so the list outlives any one fragment instance; setCategories compares new data
     * against it and returns early when equal, and onResume repopulates from it after recreation.
     */
    private static List<SFCategory> sCategories = new ArrayList<SFCategory>();
    /**
     * Every folder's children concatenated in folder order; this flat list backs the search
     * adapter, and sSearchSections marks where each folder's run begins.
     */
    private static List<SFCategory> sSearchCategories = new ArrayList<SFCategory>();
    /**
     * One Section per folder, whose position is the index in sSearchCategories where that folder's
     * children start.
     */
    private static List<Section> sSearchSections = new ArrayList<Section>();

    private ListView mPrimaryListView;
    private ListView mSecondaryListView;
    private CategoryPickerListAdapter mPrimaryListAdapter;
    private CategoryPickerListAdapter mSecondaryListAdapter;
    private OnCategorySelectedListener mOnCategorySelectedListener;
    private MenuItem mSearchItem;
    private AutoCompleteTextView mSearchView;
    private FilterableSectionedListAdapter<SFCategory> mSearchAdapter;
    private LayoutInflater mLayoutInflater;

    /**
     * Filled from the Bundle in onActivityCreated and applied in the populate methods; a position
     * of zero also allows the automatic scroll to the selected row.
     */
    private int mSavedPrimaryListPosition = 0;
    private int mSavedSecondaryListPosition = 0;
    private int mSavedPrimaryListOffset = 0;
    private int mSavedSecondaryListOffset = 0;
    /**
     * Held from the Bundle until onCreateOptionsMenu puts it back into the search box, since the
     * search view does not exist before the menu is inflated.
     */
    private CharSequence mSavedQueryText;

    /**
     * The folder whose children the right-hand list shows; picked in populatePrimaryListView when
     * neither saved state nor a click has set it.
     */
    private SFCategory mSelectedFolder;
    private SFCategory mSelectedCategory;

    public interface OnCategorySelectedListener {
        public void onCategorySelected(SFCategory category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.category_picker_fragment, container, false);

        mLayoutInflater = inflater;
        mPrimaryListView = (ListView) v.findViewById(R.id.primary_list_view);
        mSecondaryListView = (ListView) v.findViewById(R.id.secondary_list_view);

        mPrimaryListView.setOnItemClickListener(mOnPrimaryListViewClickListener);
        mSecondaryListView.setOnItemClickListener(mOnSecondaryListViewClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "CategoryList");
        setHasOptionsMenu(true);
        // Both lists stay hidden until populatePrimaryListView has data to show; the list views
        // already exist because onCreateView runs before this callback.
        setListShown(false);

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent value behaves like the top
            // of the list with no offset.
            mSavedPrimaryListPosition = savedInstanceState.getInt(PARAM_PRIMARY_LIST_POSITION);
            mSavedSecondaryListPosition = savedInstanceState.getInt(PARAM_SECONDARY_LIST_POSITION);

            mSavedPrimaryListOffset = savedInstanceState.getInt(PARAM_PRIMARY_LIST_OFFSET);
            mSavedSecondaryListOffset = savedInstanceState.getInt(PARAM_SECONDARY_LIST_OFFSET);

            mSavedQueryText = savedInstanceState.getCharSequence(PARAM_SEARCH_QUERY_TEXT);

            mSelectedFolder = savedInstanceState.getParcelable(PARAM_SELECTED_FOLDER);
            mSelectedCategory = savedInstanceState.getParcelable(PARAM_SELECTED_CATEGORY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The guard matters because populatePrimaryListView falls back to sCategories.get(0) when
        // nothing is selected, which would throw on an empty list.
        if (hasCategories()) {
            populatePrimaryListView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The first visible row plus the pixel offset of its top let setSelectionFromTop restore
        // the exact scroll, not just the row.
        outState.putInt(PARAM_PRIMARY_LIST_POSITION,
                mPrimaryListView.getFirstVisiblePosition());
        outState.putInt(PARAM_SECONDARY_LIST_POSITION,
                mSecondaryListView.getFirstVisiblePosition());
        outState.putInt(PARAM_PRIMARY_LIST_OFFSET,
                getFirstVisiblePositionOffset(mPrimaryListView));
        outState.putInt(PARAM_SECONDARY_LIST_OFFSET,
                getFirstVisiblePositionOffset(mSecondaryListView));
        // Written as a String and read back with getCharSequence, which returns the same value
        // because String is a CharSequence; null when the menu was never created.
        outState.putString(PARAM_SEARCH_QUERY_TEXT, mSearchView != null ?
                mSearchView.getText().toString() : null);
        outState.putParcelable(PARAM_SELECTED_FOLDER, mSelectedFolder);
        outState.putParcelable(PARAM_SELECTED_CATEGORY, mSelectedCategory);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_picker, menu);

        mSearchItem = menu.findItem(R.id.search);
        // The AutoCompleteTextView lives inside the search item's action view, so it is only
        // reachable after the menu is inflated.
        mSearchView = (AutoCompleteTextView) MenuItemCompat
                .getActionView(mSearchItem)
                .findViewById(R.id.search_autocomplete_view);

        MenuItemCompat.setOnActionExpandListener(mSearchItem, mOnSearchActionExpandListener);

        // A restored non-empty query puts the cursor at its end and re-expands the search item so
        // the text is visible again.
        if (!TextUtils.isEmpty(mSavedQueryText)) {
            mSearchView.setText(mSavedQueryText);
            mSearchView.setSelection(mSavedQueryText.length());
            MenuItemCompat.expandActionView(mSearchItem);
        }

        // The search adapter needs both this view and the sections, so whichever of this method
        // and setCategories runs last wires it up.
        populateSearchView();
    }

    public void setListShown(boolean shown) {
        mPrimaryListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mSecondaryListView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Null and a list equal to the current one are ignored entirely, including the
     * selectedCategory passed with them.
     */
    public void setCategories(List<SFCategory> categories, SFCategory selectedCategory) {
        if (categories == null ||
                categories.equals(sCategories)) {
            return;
        }

        // Keeps the caller's list itself, not a copy.
        sCategories = categories;
        mSelectedCategory = selectedCategory;

        // Runs after mSelectedCategory is set so the folder containing that category can be found
        // and selected.
        populatePrimaryListView();

        // Cleared in place rather than replaced because these static lists are shared.
        sSearchCategories.clear();
        sSearchSections.clear();

        // Example: folder A with 3 children and folder B with 2 give five search entries and
        // sections at positions 0 and 3.
        int sectionPosition = 0;
        for (SFCategory c : sCategories) {
            List<SFCategory> categoryChildren = c.getChildren();

            sSearchCategories.addAll(categoryChildren);

            Section s = new Section(sectionPosition, c.toString());
            sSearchSections.add(s);

            sectionPosition += categoryChildren.size();
        }

        populateSearchView();
    }

    public boolean hasCategories() {
        return sCategories != null && !sCategories.isEmpty();
    }

    /**
     * Only records the category; the lists mark it on their next populate.
     */
    public void setSelected(SFCategory category) {
        mSelectedCategory = category;
    }

    /* Listeners */
    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        mOnCategorySelectedListener = listener;
    }


    /**
     * Rebuilds the folder adapter, works out which folder is selected, fills the right list with
     * that folder's children and then shows both lists. Returns early when detached, because the
     * adapters need the activity as their Context.
     */
    private void populatePrimaryListView() {
        if (getActivity() == null) {
            return;
        }

        mPrimaryListAdapter = new CategoryPickerListAdapter(getActivity(), sCategories);

        mPrimaryListView.setAdapter(mPrimaryListAdapter);
        mPrimaryListView.setSelectionFromTop(mSavedPrimaryListPosition, mSavedPrimaryListOffset);

        // When no folder was restored from saved state, the folder is found by matching the
        // selected category's folder name, or the first folder is used when none is selected.
        if (mSelectedFolder == null && mSelectedCategory != null) {
            String folderName = mSelectedCategory.getFolderName();

            for (SFCategory c : sCategories) {
                // Find matching folder
                if (folderName.equals(c.getName())) {
                    mSelectedFolder = c;
                    break;
                }
            }
        } else if (mSelectedFolder == null) {
            mSelectedFolder = sCategories.get(0);
        }

        mPrimaryListAdapter.setSelected(mSelectedFolder);
        // The right-hand list follows the selected folder, so it is rebuilt whenever the folder
        // list is.
        populateSecondaryListView(mSelectedFolder.getChildren());

        // Only scrolls when no saved position exists, so a restored scroll is not overridden by
        // jumping to the folder.
        if (mSavedPrimaryListPosition == 0) {
            // Scroll to the selected folder
            mPrimaryListView.setSelection(mPrimaryListAdapter.getPosition(mSelectedFolder));
        }

        setListShown(true);
    }

    /**
     * Replaces the right-hand adapter on each call and reapplies the same saved position and
     * offset. The remembered category is highlighted if it is in the new list, and scrolled to
     * when no saved position exists.
     */
    private void populateSecondaryListView(List<SFCategory> categories) {
        mSecondaryListAdapter = new CategoryPickerListAdapter(getActivity(), categories);
        mSecondaryListView.setAdapter(mSecondaryListAdapter);
        mSecondaryListView.setSelectionFromTop(mSavedSecondaryListPosition,
                mSavedSecondaryListOffset);

        mSecondaryListAdapter.setSelected(mSelectedCategory);

        if (mSavedSecondaryListPosition == 0 &&
                mSelectedCategory != null) {
            // Scroll to the selected category
            mSecondaryListView.setSelection(mSecondaryListAdapter.getPosition(mSelectedCategory));
        }
    }

    /**
     * Does nothing until both the menu's search view and the sections exist.
     */
    private void populateSearchView() {
        if (mSearchView != null && !sSearchSections.isEmpty()) {
            // The base adapter gets its own copy of sSearchCategories, so clearing the static list
            // in setCategories leaves this adapter's items unchanged.
            ArrayAdapter<SFCategory> baseAdapter =
                    new ArrayAdapter<SFCategory>(getActivity(),
                            R.layout.category_list_search_category,
                            R.id.name, new ArrayList<SFCategory>(sSearchCategories));

            mSearchAdapter = new FilterableSectionedListAdapter<SFCategory>(getActivity(),
                    R.layout.category_list_search_folder,
                    R.id.name, baseAdapter);
            mSearchAdapter.setSectionHeaderViewProvider(mSectionHeaderViewProvider);
            // Header rows are enabled so they can be clicked, which lets the search click listener
            // treat a folder header as a folder choice.
            mSearchAdapter.setSectionHeadersAreEnabled(true);
            mSearchAdapter.setSections(sSearchSections
                    .toArray(new Section[sSearchSections.size()]));

            mSearchView.setAdapter(mSearchAdapter);
            mSearchView.setOnItemClickListener(mOnSearchItemClickListener);
        }
    }

    /* Helpers */
    private int getFirstVisiblePositionOffset(ListView v) {
        // Top edge of the first child relative to the list, zero or negative when that row is
        // partly scrolled off; an empty list yields 0.
        View c = v.getChildAt(0);
        int topOffset = (c == null) ? 0 : c.getTop();
        return topOffset;
    }

    /**
     * Linear scan of top-level folders only; returns the first whose name equals the given text,
     * or null when none does.
     */
    private SFCategory findCategoryByName(CharSequence name) {
        for (SFCategory c : sCategories) {
            if (c.getName().equals(name)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Highlights the folder and swaps the right list's contents, but does not notify the listener.
     */
    private void onFolderSelected(SFCategory folder) {
        mSelectedFolder = folder;
        mPrimaryListAdapter.setSelected(mSelectedFolder);
        populateSecondaryListView(folder.getChildren());
    }

    /**
     * Remembers the choice and forwards it to the listener when one has been set.
     */
    private void onCategorySelected(SFCategory category) {
        mSelectedCategory = category;

        if (mOnCategorySelectedListener != null) {
            mOnCategorySelectedListener.onCategorySelected(category);
        }
    }

    /* Listeners */
    private AdapterView.OnItemClickListener mOnPrimaryListViewClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    onPrimaryItemClicked(view, position, id);
                }
            };

    private AdapterView.OnItemClickListener mOnSecondaryListViewClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onSecondaryItemClicked(view, position, id);
                }
            };

    private AdapterView.OnItemClickListener mOnSearchItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The keyboard is hidden, the query cleared and the search item collapsed
                    // before the click is handled, so the search UI closes for both headers and
                    // categories.
                    KeyboardUtils.hideSoftKeyboard(getActivity());
                    mSearchView.setText(null);
                    mSearchView.clearFocus();
                    mSearchItem.collapseActionView();

                    // A header position yields a Section whose title is used to find the folder,
                    // which is then selected and scrolled to in the left list; any other position
                    // is a child category.
                    if (mSearchAdapter.isSectionHeaderPosition(position)) {
                        Section s = (Section) mSearchAdapter
                                .getItem(position);
                        SFCategory c = findCategoryByName(s.mTitle);

                        onFolderSelected(c);

                        mPrimaryListView.setSelection(mPrimaryListAdapter.getPosition(c));
                    } else {
                        onCategorySelected((SFCategory) mSearchAdapter.getItem(position));
                    }
                }
            };

    private MenuItemCompat.OnActionExpandListener mOnSearchActionExpandListener =
            new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the item expand; the keyboard is raised for the search
                    // field at the same time.
                    KeyboardUtils.showSoftKeyboard(getActivity(), mSearchView);

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Returning true lets the item collapse.
                    return true;
                }
            };

    private SectionHeaderViewProvider mSectionHeaderViewProvider =
            new SectionHeaderViewProvider() {

                @Override
                public View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
                    TextView iconView;
                    TextView nameView;

                    if (convertView == null) {
                        convertView = mLayoutInflater
                                .inflate(R.layout.category_list_search_folder, parent, false);

                        ViewHolder holder = new ViewHolder();
                        holder.setView(R.id.name, convertView.findViewById(R.id.name));
                        holder.setView(R.id.icon, convertView.findViewById(R.id.icon));

                        convertView.setTag(holder);
                    }

                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    nameView = (TextView) holder.getView(R.id.name);
                    iconView = (TextView) holder.getView(R.id.icon);

                    Section s = (Section) mSearchAdapter.getItem(position);
                    SFCategory category = findCategoryByName(s.mTitle);

                    if (category != null) {
                        iconView.setText(Html.fromHtml(category.getIcon()));
                    }
                    nameView.setText(s.mTitle);

                    return convertView;
                }
            };

    /* View Events */
    private void onPrimaryItemClicked(View view, int position, long id) {
        // Picking a folder on the left only changes the right-hand list; no listener is called.
        SFCategory item = mPrimaryListAdapter.getItem(position);

        onFolderSelected(item);
    }

    private void onSecondaryItemClicked(View view, int position, long id) {
        // Picking on the right reports the category through onCategorySelected.
        SFCategory item = mSecondaryListAdapter.getItem(position);

        onCategorySelected(item);
    }
}
