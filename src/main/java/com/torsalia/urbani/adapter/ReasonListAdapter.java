/*
 * Lists complaint reasons loaded from the complaints string array, marks the one equal to the
 * chosen complaint with an accent-coloured icon, and narrows the list by a case-insensitive
 * substring search. ComplaintFilter computes matches from the full reasons list, and
 * publishResults swaps filteredReasons, which getCount, getItem, getView and getSelectItemName all
 * index, so positions refer to the currently shown rows.
 */
package com.torsalia.urbani.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter for list item with layout.
 */
public final class ReasonListAdapter extends BaseAdapter implements Filterable {

    private ArrayList<String> reasons = new ArrayList<String>();
    private ArrayList<String> filteredReasons = new ArrayList<String>();
    private String selectedComplaint;
    private final LayoutInflater inflater;
    private ComplaintFilter complaintFilter;

    /**
     * @param context application same package context
     */
    public ReasonListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = context.getResources();
        // The full list is fixed at construction; filteredReasons starts as a copy so every reason
        // shows before any search.
        reasons.addAll(Arrays.asList(resources.getStringArray(R.array.complaints)));
        filteredReasons.addAll(reasons);
    }

    @Override
    public int getCount() {
        return filteredReasons == null ? 0 : filteredReasons.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredReasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_item_layout, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) ViewUtils.find(convertView, R.id.item_name);
            holder.selected = (ImageView) ViewUtils.find(convertView, R.id.selected_icon);

            ViewUtils.setAccentColor(holder.selected);
            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();

        final String reason = filteredReasons.get(position);
        holder.name.setText(reason);

        // equals is called on the reason, so a null selected complaint leaves every icon hidden.
        holder.selected.setVisibility((reason.equals(selectedComplaint)) ?
                View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * position indexes the filtered list, matching the rows currently shown.
     */
    public String getSelectItemName(int position) {
        return filteredReasons.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (complaintFilter == null) {
            complaintFilter = new ReasonListAdapter.ComplaintFilter();
        }
        return complaintFilter;
    }

    /**
     * invoke in getView
     */
    private class ViewHolder {
        public TextView name;
        public ImageView selected;
    }

    private class ComplaintFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Whitespace-only text counts as empty and yields the full reasons list itself rather
            // than a copy.
            final String unfilteredText = constraint.toString().trim();
            FilterResults result = new FilterResults();

            ArrayList<String> containedData = new ArrayList<String>();

            if (TextUtils.isEmpty(unfilteredText)) {
                result.values = reasons;
                result.count = reasons.size();
            } else {

                for (String cc : reasons) {
                    // Both sides are upper-cased, so a search for "THROAT" matches a reason "Sore
                    // throat".
                    if (cc.toUpperCase().contains(unfilteredText.toUpperCase())) {
                        containedData.add(cc);
                    }
                }

                result.values = containedData;
                result.count = containedData.size();
            }

            return result;
        }

        /**
         * Replaces the filteredReasons reference with the result list, so after an empty search it
         * is the reasons list object itself, then redraws.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // the work already have been made by filter in adapter.
            filteredReasons = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }

    public void setSelectedItem(String complaint) {
        this.selectedComplaint = complaint;
        // Storing the complaint changes only which row shows its icon; observers are told through
        // notifyDataSetInvalidated.
        notifyDataSetInvalidated();
    }
}
