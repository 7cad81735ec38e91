/*
 * Wraps an ArrayAdapter as a SectionedListAdapter and filters items and section headers together.
 * Items are snapshotted at construction and sections on each setSections call. The filter matches
 * the lowercased constraint against those snapshots, keeping a whole section when its title
 * matches and otherwise only its matching items. It then refills the base adapter and swaps in the
 * rebuilt sections. While a search term is set, getView bolds and colors each occurrence in the
 * row's name view.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.drabelor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A {@link SectionedListAdapter} that allows filtering of the underlying data
 */
public class FilterableSectionedListAdapter<T> extends SectionedListAdapter  implements Filterable {
    /**
     * Snapshot of the base adapter's items at construction; filtering reads from here rather than
     * from the base adapter, which publishResults rewrites, so each new constraint starts from the
     * full data.
     */
    private ArrayList<T> mUnfilteredItems = new ArrayList<T>();
    /**
     * Section index to section, filled only by setSections and null until then.
     */
    private SparseArray<Section> mUnfilteredSections;
    private String mSearchTerm;
    private int mHighlightTermColor;

    public FilterableSectionedListAdapter(Context context, int sectionResourceId,
                                          int sectionTextViewResourceId,
                                          ArrayAdapter<T> baseAdapter) {
        super(context, sectionResourceId, sectionTextViewResourceId, baseAdapter);

        // copy initial items into unfiltered items list
        for (int i = 0; i < baseAdapter.getCount(); i++) {
            mUnfilteredItems.add(baseAdapter.getItem(i));
        }

        mHighlightTermColor = context.getResources().getColor(R.color.goals_teal);
    }

    public FilterableSectionedListAdapter(Context context, int sectionResourceId,
                                          ArrayAdapter<T> baseAdapter) {
        this(context, sectionResourceId, 0, baseAdapter);
    }

    /**
     * @return Filter used for filtering the data
     */
    @Override
    public Filter getFilter() {
        return new FilterableSectionListFilter();
    }

    /**
     * Only this public path records the snapshot; setFilteredSections calls the superclass
     * directly so filtered sections never replace it.
     */
    @Override
    public synchronized void setSections(Section[] sections) {
        super.setSections(sections);

        // save contents to unfiltered list
        mUnfilteredSections = new SparseArray<>();
        for (int i = 0; i < sections.length; i++) {
            mUnfilteredSections.put(i, sections[i]);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = super.getView(position, convertView, parent);

        // A null term means no filter is active, so rows are left unhighlighted; rows must contain
        // a TextView with id name.
        if (mSearchTerm != null) {
            highlightSearchTerm((TextView) item.findViewById(R.id.name),
                    mSearchTerm.toLowerCase(Locale.US));
        }

        return item;
    }

    /**
     * Matching runs on a lowercased copy while spans go on the original text, so the displayed
     * case is kept.
     */
    private void highlightSearchTerm(TextView textView, String searchTerm) {
        String text = textView.getText().toString();
        String target = text.toLowerCase(Locale.US);

        if (target.contains(searchTerm)) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            for (int i = 0; i < target.length(); i++) {
                // Each search begins one past the previous hit because of the loop's i++, so
                // overlapping hits count: in "Banana" the term "ana" is marked at 1 and at 3.
                i = target.indexOf(searchTerm, i);
                if (i < 0) {
                    break;
                }
                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                        i, i + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(mHighlightTermColor),
                        i, i + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannable);
        }
    }

    /**
     * Converts to an array and goes straight to the superclass, bypassing the override above so
     * the unfiltered section snapshot stays intact.
     */
    protected void setFilteredSections(List<Section> filteredSections) {
        Section[] filteredSectionsArray = new Section[filteredSections.size()];
        super.setSections(filteredSections.toArray(filteredSectionsArray));
    }

    private class FilterableSectionListFilter extends Filter {

        /**
         * {@inheritDoc}
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (constraint != null) {
                String constraintText = constraint.toString().toLowerCase(Locale.US);

                List<T> itemResults = new ArrayList<>();
                List<Section> sectionResults = new ArrayList<>();

                // newIndex is the count of items kept so far, hence the position a kept section
                // starts at in the filtered list.
                int newIndex = 0;
                boolean match;
                for (int i = 0; i < mUnfilteredSections.size(); i++) {
                    Section section = mUnfilteredSections.valueAt(i);
                    int firstNewItemPosition = newIndex;

                    // A section's items run from its first position up to the next section's; the
                    // last section, or a next one with a negative position, runs to the end of the
                    // items.
                    int nextSectionFirstPosition = -1;
                    if (i < mUnfilteredSections.size() - 1) {
                        nextSectionFirstPosition = mUnfilteredSections.valueAt(i + 1).mFirstPosition;
                    }
                    if (nextSectionFirstPosition < 0) {
                        nextSectionFirstPosition = Integer.MAX_VALUE;
                    }

                    match = false;
                    if (!section.mTitle.toString().toLowerCase(Locale.US).contains(constraintText)) {
                        // if section doesn't match put all items that do match in section
                        for (int j = section.mFirstPosition; j < mUnfilteredItems.size() && j < nextSectionFirstPosition; j++) {
                            T s = mUnfilteredItems.get(j);

                            if (s.toString().toLowerCase(Locale.US).contains(constraintText)) {
                                match = true;
                                itemResults.add(s);
                                newIndex++;
                            }
                        }
                    } else {
                        // when section matches, put all items in section
                        match = true;
                        for (int j = section.mFirstPosition; j < mUnfilteredItems.size() && j < nextSectionFirstPosition; j++) {
                            T s = mUnfilteredItems.get(j);
                            itemResults.add(s);
                            newIndex++;
                        }
                    }

                    // Worked case: sections Fruit at 0 and Veg at 3, items Apple, Banana, Cherry,
                    // Carrot, Pea, constraint e. Fruit's title fails, so Apple and Cherry are kept
                    // and Fruit starts at 0; Veg's title matches, so Carrot and Pea follow and Veg
                    // starts at 2. A section whose title matches survives even with no items.
                    if (match) {
                        Section newSection = new Section(firstNewItemPosition, section.getTitle());
                        sectionResults.add(newSection);
                    }
                }

                // Headers count as entries; publishResults only checks whether the total is above
                // zero.
                results.count = itemResults.size() + sectionResults.size();
                results.values = new ResultContainer(itemResults, sectionResults);
            } else if (mUnfilteredSections != null) {
                // A null constraint restores every item and section.
                List<Section> sectionResults = new ArrayList<>();
                for (int i = 0; i < mUnfilteredSections.size(); i++) {
                    sectionResults.add(mUnfilteredSections.valueAt(i));
                }
                results.count = mUnfilteredItems.size() + sectionResults.size();
                results.values = new ResultContainer(new ArrayList<T>(mUnfilteredItems), sectionResults);
            }

            // With a null constraint and no sections ever set, results stay empty with count 0.
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (constraint != null) {
                mSearchTerm = constraint.toString();
            } else {
                mSearchTerm = null;
            }

            // No results leaves the base adapter holding its previous items and only invalidates
            // the data set.
            if (results == null || results.count <= 0) {
                notifyDataSetInvalidated();
            } else {
                ResultContainer container = (ResultContainer) results.values;

                if (container != null) {
                    ArrayAdapter<T> baseAdapter = (ArrayAdapter<T>) getBaseAdapter();
                    // Notifications are off while the base adapter is cleared and refilled, and
                    // the sections are swapped before the single notifyDataSetChanged, so
                    // observers see items and headers change together.
                    baseAdapter.setNotifyOnChange(false);
                    baseAdapter.clear();
                    for (int i = 0; i < container.mFilteredItems.size(); i++) {
                        baseAdapter.add(container.mFilteredItems.get(i));
                    }
                    setFilteredSections(container.mFilteredSections);
                    baseAdapter.setNotifyOnChange(true);
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Carries both lists because FilterResults.values holds one object.
         */
        private class ResultContainer {
            public List<T> mFilteredItems;
            public List<Section> mFilteredSections;

            public ResultContainer(List<T> items, List<Section> sections) {
                mFilteredItems = items;
                mFilteredSections = sections;
            }
        }
    }
}
