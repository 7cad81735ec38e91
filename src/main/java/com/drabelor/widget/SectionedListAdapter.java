package com.drabelor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drabelor.util.ViewHolder;

/**
 * A {@link ListAdapter} decorator which breaks items up into named
 * sections.
 */
public class SectionedListAdapter extends BaseAdapter {
    /**
     * This class represents a section break in a sectioned list.
     */
    public static class Section {
        /**
         * Constructor.
         *
         * @param firstPosition the position of the first item in this section
         * @param title the title of this section
         */
        public Section(int firstPosition, CharSequence title) {
            mFirstPosition = firstPosition;
            mTitle = title;
        }

        /**
         * Get the title of this section.
         */
        public CharSequence getTitle() {
            return mTitle;
        }

        @Override
        public String toString() {
            return mTitle.toString();
        }

        public int mFirstPosition;
        public int mSectionedPosition;
        public CharSequence mTitle;
    }

    /**
     * This interface allows custom implementations for provding a create section header views.
     */
    public interface SectionHeaderViewProvider {
        View getSectionHeaderView(int position, View convertView, ViewGroup parent);
    }

    /**
     * Constructor.
     *
     * @param context the context this adapter will inflate views in
     * @param sectionResourceId the resource ID of a layout file representing a section item
     * @param baseAdapter the base ListAdapter, which represents the underlying (unsectioned) data
     */
    public SectionedListAdapter(final Context context, final int sectionResourceId, final ListAdapter baseAdapter) {
        // An id of 0 means the section layout's root must itself be a TextView.
        this(context, sectionResourceId, 0, baseAdapter);
    }

    /**
     * Constructor.
     *
     * @param context the context this adapter will inflate views in
     * @param sectionResourceId the resource ID of a layout file representing a section item
     * @param sectionTextViewResourceId the resource ID of a TextView within the layout provided above that displays the section title
     * @param baseAdapter the base ListAdapter, which represents the underlying (unsectioned) data
     */
    public SectionedListAdapter(final Context context, final int sectionResourceId, final int sectionTextViewResourceId, final ListAdapter baseAdapter) {
        super();

        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionResourceId = sectionResourceId;
        mSectionTextViewResourceId = sectionTextViewResourceId;
        mBaseAdapter = baseAdapter;

        /* setup our observer */
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // A change that leaves the base adapter empty reports zero rows.
                mValid = !mBaseAdapter.isEmpty();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mValid = false;
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Set a protocol for developers to generate custom section headers.
     *
     * @param viewProvider a view provider for providing the custom views
     */
    public void setSectionHeaderViewProvider(SectionHeaderViewProvider viewProvider) {
        mViewProvider = viewProvider;
    }

    /**
     * Set the sections that should be displayed in this list, ordered by their first position.
     *
     * @param sections the list of sections to use.
     */
    public void setSections(final Section[] sections) {
        // Positions are shifted by the headers inserted before them. Sections must be ordered by
        // first position. For first positions 0, 4 and 11, the headers land at 0, 5 and 13. The
        // given Section objects are changed in place, since their mSectionedPosition is written
        // here.
        mSections.clear();

        int offset = 0; // offset positions for the headers we're adding
        for(Section section : sections) {
            section.mSectionedPosition = section.mFirstPosition + offset;
            // Keys are sectioned header positions. Two sections with the same first position still
            // get distinct keys and give an empty section.
            mSections.append(section.mSectionedPosition, section);
            offset++;
        }

        notifyDataSetChanged();
    }

    public void setSectionHeadersAreEnabled(final boolean enabled) {
        mSectionHeadersAreEnabled = enabled;
    }

    protected SparseArray<Section> getSections() {
        return mSections;
    }

    protected ListAdapter getBaseAdapter() {
        return mBaseAdapter;
    }

    /**
     * Given a position in our displayed list, returns the index of the section this position would display
     */
    public int getSectionForPosition(int position) {
        int offset = 0;
        /* go through our sections to figure out which one this position corresponds to */
        for(int i = 0; i < mSections.size(); i++) {
            // mFirstPosition + offset equals this section's header position. The first header past
            // the position means the previous section owns it. A position before the first header
            // gives -1, and so does an empty section list.
            if(mSections.valueAt(i).mFirstPosition + offset > position) {
                return i-1;
            }
            offset++;
        }

        /* it's the last section in the list */
        return mSections.size()-1;
    }

    /**
     * Given the index of a section within the array of sections passed in by
     * setSections, get the "sectioned position" E.g if there are three sections with
     * titles and counts:
     *
     * <ul>
     * <li>Foo (4)</li>
     * <li>Bar (7)</li>
     * <li>Baz (2)</li>
     * </ul>
     *
     * .. and you want to get the "sectioned position" of Baz (i.e the position
     * including section headers), you'd call getPositionForSection(2) and the
     * return value would be 13 (because of Foo's section header, Foo's 4 items,
     * Bar's section header, Bar's 7 items, and Baz's section header == 13 items before
     * Baz's first item).
     */
    public int getPositionForSection(int section) {
        Section sectionInfo = mSections.valueAt(section);

        if(sectionInfo != null) {
            // A header's sectioned position is its first position plus the number of headers
            // before it, which is its index.
            return mSections.valueAt(section).mFirstPosition + section;
        } else {
            return -1;
        }
    }

    /**
     * Given a position as would be passed to getView(), return the position of
     * the underlying item (that is, if you were to call
     * mBaseAdapter.getView(position), what position would you use?)
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if(isSectionHeaderPosition(sectionedPosition)) {
            return -1;
        }

        int offset = 0;
        // Each header at or before the position takes one off. Sectioned 6 with headers at 0, 5
        // and 13 gives 6 - 2 = 4.
        for(int i = 0; i < mSections.size() && mSections.valueAt(i).mSectionedPosition <= sectionedPosition; i++) {
            offset--;
        }

        return sectionedPosition + offset;
    }

    /**
     * Given a position in the underlying data (i.e if you called
     * YourClass.getItem(position)), return the position within our list, which
     * you would use for (say) calls to SectionedListAdapter.getView(position);
     */
    public int positionToSectionedPosition(int position) {
        int offset=0;
        // Each section starting at or before the item adds one header. Item 4 with first positions
        // 0, 4 and 11 gives 4 + 2 = 6.
        for(int i = 0; i < mSections.size() && mSections.valueAt(i).mFirstPosition <= position; i++) {
            offset++;
        }

        return position+offset;
    }

    /**
     * Returns true if and only if the given position is a section header.
     */
    public boolean isSectionHeaderPosition(int position) {
        // Only header positions are keys in mSections.
        return mSections.get(position) != null;
    }

    /* *** ListAdapter methods below *** */

    @Override
    public int getCount() {
        // When mValid is false the list shows no rows, headers included. It becomes false on
        // invalidation or when the base adapter changes to empty.
        return mValid ? mBaseAdapter.getCount() + mSections.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return isSectionHeaderPosition(position)
                ? mSections.get(position)
                : mBaseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(final int position) {
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? getViewTypeCount() - 1
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers are disabled unless enabled through setSectionHeadersAreEnabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isSectionHeaderPosition(position)
                ? mSectionHeadersAreEnabled
                : mBaseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mBaseAdapter.isEmpty();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;

        if(isSectionHeaderPosition(position)) {
            if(mViewProvider != null) {
                view = mViewProvider.getSectionHeaderView(position, convertView, parent);
            } else {
                // default view provider
                TextView textView = null;
                view = convertView;
                // With a text view id, the title TextView sits inside the layout and is cached in
                // a ViewHolder tag. A convertView without a tag is inflated again.
                if (mSectionTextViewResourceId != 0) {
                    // using ViewHolder caching technique
                    if (view == null || view.getTag() == null) {
                        view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
                        // identify if a viewholder code already exists...
                        textView = (TextView) view.findViewById(mSectionTextViewResourceId);
                        // Keep an existing holder rather than replacing it.
                        if (view.getTag() == null) {
                            view.setTag(new ViewHolder());
                        }
                        ((ViewHolder) view.getTag()).setView(mSectionTextViewResourceId, textView); // cache the item.
                    } else {
                        // we already have a populated view cached as a holder.
                        // simply swap out the items.
                        ViewHolder holder = (ViewHolder) view.getTag();
                        textView = (TextView) holder.getView(mSectionTextViewResourceId);
                    }
                } else {
                    // Without a text view id, the inflated root is cast to TextView.
                    textView = (TextView) convertView;
                    if (textView == null) {
                        textView = (TextView) mLayoutInflater.inflate(mSectionResourceId, parent, false);
                    }
                    view = textView;
                }
                if (textView != null) {
                    textView.setText(mSections.get(position).getTitle());
                }
            }
        } else {
            // Headers have their own view type, so convertView here comes from a base-adapter row.
            view = mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
        }

        return view;
    }

    private SparseArray<Section> mSections = new SparseArray<Section>();

    private LayoutInflater mLayoutInflater;
    private ListAdapter mBaseAdapter;
    private SectionHeaderViewProvider mViewProvider;
    private int mSectionResourceId;
    private int mSectionTextViewResourceId;

    private boolean mValid = true;
    private boolean mSectionHeadersAreEnabled = false;
}
