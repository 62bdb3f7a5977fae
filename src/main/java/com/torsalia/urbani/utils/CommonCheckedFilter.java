/*
 * Filters a list of checkable items by a text query and publishes the matches into a second list
 * that backs an adapter. performFiltering copies the source list and keeps the unchecked items
 * whose value contains the query. publishResults, which Android's Filter runs on the UI thread,
 * replaces the shown list and orders it with the "none" entry first, then checked items, then
 * names alphabetically. It then notifies whichever adapter was given. setNone has to be called
 * before results are published, because the name sort lowercases that label.
 */
package com.torsalia.urbani.utils;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CommonCheckedFilter<T extends CommonCheckedFilter.FilterableItem> extends Filter {
    /**
     * Label of the entry kept at the top; the name sort compares it without regard to case, the
     * checked sort compares it exactly.
     */
    private String none;

    public interface FilterableItem {
        @NotNull String getFilterValue();

        boolean isChecked();
    }

    private final BaseAdapter sourceAdapter;
    private final RecyclerView.Adapter sourceRecycleAdapter;
    private final List<T> sourceData;
    /**
     * publishResults clears and refills this list in place, so the adapter must read from this
     * same list object.
     */
    private final List<T> sourceFilteredData;

    /**
     * Each constructor stores one adapter and leaves the other null, which decides which
     * notifyDataSetChanged call runs.
     */
    public CommonCheckedFilter(BaseAdapter sourceAdapter, List<T> sourceData, List<T> sourceFilteredData) {
        this.sourceAdapter = sourceAdapter;
        this.sourceData = sourceData;
        this.sourceFilteredData = sourceFilteredData;
        this.sourceRecycleAdapter = null;
    }

    public CommonCheckedFilter(RecyclerView.Adapter sourceRecycleAdapter, List<T> sourceData, List<T> sourceFilteredData) {
        this.sourceRecycleAdapter = sourceRecycleAdapter;
        this.sourceData = sourceData;
        this.sourceFilteredData = sourceFilteredData;
        this.sourceAdapter = null;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String filterString = constraint.toString().trim();
        final FilterResults results = new FilterResults();

        // A copy, so the loop works on a snapshot while performFiltering runs off the UI thread.
        final ArrayList<T> data = new ArrayList<>(sourceData);
        final ArrayList<T> filteredData = new ArrayList<>();

        // An empty query returns every item, checked ones too. A whitespace-only query passes this
        // test, trims to "" and so matches every unchecked item.
        if (TextUtils.isEmpty(constraint)) {
            results.values = data;
            results.count = data.size();
        } else {
            for (T dataItem : data) {
                String value = dataItem.getFilterValue();
                // Checked items are dropped from any non-empty query, so they only appear when the
                // query is empty.
                if (!dataItem.isChecked() && value.toLowerCase().contains(filterString.toLowerCase())) {
                    filteredData.add(dataItem);
                }
            }
            results.values = filteredData;
            results.count = filteredData.size();
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        sourceFilteredData.clear();
        sourceFilteredData.addAll((ArrayList<T>) results.values);

        // sort by name
        Collections.sort(sourceFilteredData, new Comparator<T>() {
            @Override
            public int compare(T s1, T s2) {
                // The "none" entry sorts before every other item.
                String s1Name = s1.getFilterValue().toLowerCase();
                String s2Name = s2.getFilterValue().toLowerCase();

                int noneFirst = StringUtils.compareNoneFirst(s1Name, s2Name, none.toLowerCase());
                return noneFirst != 0 ? noneFirst : s1Name.compareTo(s2Name);
            }
        });

        // sort by checked state
        Collections.sort(sourceFilteredData, new Comparator<T>() {
            // Collections.sort is stable, so this second pass moves checked items ahead of
            // unchecked ones while each group keeps the name order from the first pass.
            @Override
            public int compare(T s1, T s2) {
                boolean b1 = s1.isChecked();
                boolean b2 = s2.isChecked();

                // Compares in the original case, so the none entry stays ahead even of checked
                // items.
                if (TextUtils.equals(s1.getFilterValue(), none) || TextUtils.equals(s2.getFilterValue(), none)) {
                    return StringUtils.compareNoneFirst(s1.getFilterValue(), s2.getFilterValue(), none);
                }

                if (b1 && !b2) {
                    return -1;
                } else if (!b1 && b2) {
                    return 1;
                }

                return 0;
            }
        });

        // Neither branch runs if the adapter passed to the constructor was null.
        if ((sourceAdapter == null && sourceRecycleAdapter != null)) {
            sourceRecycleAdapter.notifyDataSetChanged();
        } else if (sourceRecycleAdapter == null && sourceAdapter != null) {
            sourceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be set before the first publishResults, because both comparators read this value.
     */
    public void setNone(String none) {
        this.none = none;
    }
}
