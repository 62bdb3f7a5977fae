/*
 * Lists visit reasons as selectable rows and narrows them with a case-insensitive text filter.
 * setData builds the full list in one of two ways: from the given data plus a closing "other"
 * entry, or from the complaints string array. It then replaces both the full list and the shown
 * list. ComplaintFilter reads the full list in performFiltering and swaps in the shown list in
 * publishResults; rows are bound from that shown list. A click stores the reason's name as the
 * selection, redraws the list and reports the reason to OnReasonActionListener.
 */
package com.torsalia.urbani.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.json.ChiefComplaintModel;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;

public final class VisitReasonsListAdapter extends RecyclerView.Adapter<VisitReasonsListAdapter.ViewHolder> implements Filterable {

    private final LayoutInflater inflater;
    private OnReasonActionListener onReasonActionListener;
    private ComplaintFilter complaintFilter;
    private Context context;
    private String selectedComplaint;
    /**
     * performFiltering runs on a background thread and reads this field. volatile makes a list
     * swapped in by setData visible to that thread.
     */
    private volatile ArrayList<ChiefComplaintModel> reasons = new ArrayList<>();
    /**
     * Always replaced as a whole list, never edited in place, by both setData and publishResults.
     */
    private ArrayList<ChiefComplaintModel> filteredReasons = new ArrayList<>();

    public VisitReasonsListAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void setData(ArrayList<ChiefComplaintModel> data) {
        setData(data, false);
    }

    public void setData(ArrayList<ChiefComplaintModel> data, boolean isBlackwell) {
        // The list is built in a local and assigned only once complete, so a filter pass running
        // meanwhile never sees a half-filled list.
        final ArrayList<ChiefComplaintModel> reasons = new ArrayList<>();

        // When isBlackwell is true, data may be null or empty and is copied as given. The "other"
        // entry is always appended last, so 3 given reasons yield 4 rows and no data yields 1.
        if (isBlackwell) {
            if(data != null && !data.isEmpty()) {
                reasons.addAll(data);
            }
            reasons.add(new ChiefComplaintModel(context.getString(R.string.other), context.getString(R.string.other_code)));

        } else {
            // In the other branch data is ignored, and each string in R.array.complaints becomes a
            // reason built from its text alone.
            final String[] complaints = context.getResources().getStringArray(R.array.complaints);
            for (String complaint : complaints) {
                reasons.add(new ChiefComplaintModel(complaint));
            }
        }

        // The shown list becomes a copy of the new full list, which also drops any earlier filter
        // result.
        this.filteredReasons = new ArrayList<>(reasons);
        this.reasons = reasons;
        notifyDataSetChanged();
    }

    public void setOnReasonSelectListener(OnReasonActionListener onReasonActionListener) {
        this.onReasonActionListener = onReasonActionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.row_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ChiefComplaintModel reason = filteredReasons.get(position);
        final ReasonClickListener reasonClickListener = new ReasonClickListener(reason);

        holder.name.setText(reason.getName());
        // TextUtils.equals compares the names with null handled, so with no selection no row with
        // a non-null name shows the icon.
        holder.selected.setVisibility(TextUtils.equals(reason.getName(), selectedComplaint) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(reasonClickListener);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredReasons.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and then reused.
        if (complaintFilter == null) {
            complaintFilter = new ComplaintFilter();
        }

        return complaintFilter;
    }

    public void setSelectedItem(String reasonName) {
        selectedComplaint = reasonName;
        notifyDataSetChanged();
    }

    private class ComplaintFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The field is read once into a local, so a single filtering pass works on one list
            // even if setData replaces the field meanwhile.
            final ArrayList<ChiefComplaintModel> reasons = VisitReasonsListAdapter.this.reasons;
            // Trimming means a constraint made only of spaces counts as empty and shows every
            // reason.
            String filterString = constraint.toString().trim();
            FilterResults results = new FilterResults();
            ArrayList<ChiefComplaintModel> filteredList = new ArrayList<ChiefComplaintModel>();

            if (TextUtils.isEmpty(filterString)) {
                // With no filter text, the result is the full list instance itself, not a copy.
                results.values = reasons;
                results.count = reasons.size();
            } else {
                for (ChiefComplaintModel cc : reasons) {
                    // Both sides are upper-cased before the substring test, so "fev" matches
                    // "Fever".
                    if (cc.getName().toUpperCase().contains(filterString.toUpperCase())) {
                        filteredList.add(cc);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The unchecked cast holds because performFiltering only stores ArrayList values in
            // results.
            filteredReasons = (ArrayList<ChiefComplaintModel>) results.values;
            notifyDataSetChanged();
        }
    }

    private class ReasonClickListener implements View.OnClickListener {

        private final ChiefComplaintModel reason;

        public ReasonClickListener(ChiefComplaintModel reason) {
            this.reason = reason;
        }

        @Override
        public void onClick(View v) {
            // The selection is stored and redrawn before the listener is told, so the listener
            // already sees the new selected name.
            setSelectedItem(reason.getName());
            if (onReasonActionListener != null) {
                onReasonActionListener.onReasonSelected(reason);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView selected;
        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);

            selected = ViewUtils.find(itemView, R.id.selected_icon);
            name = ViewUtils.find(itemView, R.id.item_name);
            ViewUtils.setAccentColor(selected);
        }

    }

    public interface OnReasonActionListener {
        void onReasonSelected(ChiefComplaintModel reason);
    }
}
