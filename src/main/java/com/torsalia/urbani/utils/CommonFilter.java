/*
 * Filters a list by a substring of each item's filter value, ignoring case, and writes the matches
 * into a second list that an adapter displays. performFiltering works on a copy of the source
 * list, which Android's Filter runs off the UI thread. publishResults then replaces the displayed
 * list in place and notifies whichever adapter the constructor received.
 */
package com.torsalia.urbani.utils;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CommonFilter<T extends CommonFilter.FilterableItem> extends Filter {
    public interface FilterableItem {
        @NotNull String getFilterValue();
    }

    private final BaseAdapter sourceAdapter;
    private final RecyclerView.Adapter sourceRecycleAdapter;
    private final List<T> sourceData;
    private final List<T> sourceFilteredData;

    /**
     * Each constructor stores one adapter and leaves the other null; publishResults notifies the
     * non-null one.
     */
    public CommonFilter(BaseAdapter sourceAdapter, List<T> sourceData, List<T> sourceFilteredData) {
        this.sourceAdapter = sourceAdapter;
        this.sourceData = sourceData;
        this.sourceFilteredData = sourceFilteredData;
        this.sourceRecycleAdapter = null;
    }

    public CommonFilter(RecyclerView.Adapter sourceRecycleAdapter, List<T> sourceData, List<T> sourceFilteredData) {
        this.sourceRecycleAdapter = sourceRecycleAdapter;
        this.sourceData = sourceData;
        this.sourceFilteredData = sourceFilteredData;
        this.sourceAdapter = null;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Trimmed for matching, but the emptiness test below uses the raw constraint, so "  "
        // skips the shortcut, trims to "" and matches every item.
        String filterString = constraint.toString().trim();
        final FilterResults results = new FilterResults();

        final ArrayList<T> data = new ArrayList<>(sourceData);
        final ArrayList<T> filteredData = new ArrayList<>();

        if (TextUtils.isEmpty(constraint)) {
            results.values = data;
            results.count = data.size();
        } else {
            for (T dataItem : data) {
                // The query "ann" keeps "Joanna" and "ANNE". Matches stay in source order; nothing
                // is sorted.
                if (dataItem.getFilterValue().toLowerCase().contains(filterString.toLowerCase())) {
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
        // Cleared and refilled in place, so the adapter must hold this same list object.
        sourceFilteredData.clear();

        sourceFilteredData.addAll((ArrayList<T>) results.values);

        if ((sourceAdapter == null && sourceRecycleAdapter != null)) {
            sourceRecycleAdapter.notifyDataSetChanged();
        } else if (sourceRecycleAdapter == null && sourceAdapter != null) {
            sourceAdapter.notifyDataSetChanged();
        }
    }
}
