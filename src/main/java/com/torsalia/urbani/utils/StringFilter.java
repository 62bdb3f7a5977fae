/*
 * Filters a list of strings by case-insensitive substring match and writes the matches into a
 * separate list that backs a list or recycler adapter. The full list is only read. The results
 * replace the contents of the filtered list in place, and the adapter given to the constructor is
 * then notified.
 */
package com.torsalia.urbani.utils;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public final class StringFilter<T extends String> extends Filter {

    private final BaseAdapter sourceAdapter;
    private final RecyclerView.Adapter sourceRecycleAdapter;
    private final List<T> sourceData;
    private final List<T> sourceFilteredData;

    public StringFilter(final BaseAdapter source, final List<T> data, final List<T> filteredData) {
        this.sourceAdapter = source;
        this.sourceData = data;
        this.sourceFilteredData = filteredData;
        this.sourceRecycleAdapter = null;
    }

    public StringFilter(final RecyclerView.Adapter source, final List<T> data, final List<T> filteredData) {
        this.sourceRecycleAdapter = source;
        this.sourceData = data;
        this.sourceFilteredData = filteredData;
        this.sourceAdapter = null;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // performFiltering runs on a worker thread, so it copies the source list instead of
        // iterating the shared one.
        String query = charSequence == null ? "" : charSequence.toString().trim();

        FilterResults result = new FilterResults();
        ArrayList<T> inputData = new ArrayList<>(sourceData);
        ArrayList<T> filteredData = new ArrayList<>();
        // The empty test uses the untrimmed input. A query of only spaces passes it, trims to "",
        // and every item matches because each string contains "". A query "Ab" keeps "cabin" but
        // not "bay".
        if (TextUtils.isEmpty(charSequence)) {
            result.values = inputData;
            result.count = inputData.size();
        } else {
            for (T item : inputData) {
                if (item.toLowerCase().contains(query.toLowerCase())) {
                    filteredData.add(item);
                }
            }
            result.values = filteredData;
            result.count = filteredData.size();
        }
        return result;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        sourceFilteredData.clear();
        sourceFilteredData.addAll((ArrayList<T>) filterResults.values);

        // Each constructor sets exactly one adapter, so exactly one branch notifies.
        if (sourceAdapter == null && sourceRecycleAdapter != null) {
            sourceRecycleAdapter.notifyDataSetChanged();
        } else if (sourceRecycleAdapter == null && sourceAdapter != null) {
            sourceAdapter.notifyDataSetChanged();
        }

    }

}
