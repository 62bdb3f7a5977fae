/*
 * Shows past visits as cards with a service name, a start date and a status label whose text and
 * background depend on the visit status. setData replaces the whole list and redraws.
 * onBindViewHolder reads visits by position and attaches a click listener that hands the bound
 * HistoryVisit to OnVisitActionListener. Each ViewHolder keeps the status text and background its
 * layout was inflated with. Binding uses them to reset the row before applying a recognised
 * status.
 */
package com.torsalia.urbani.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.json.HistoryVisit;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class VisitsHistoryAdapter extends RecyclerView.Adapter<VisitsHistoryAdapter.ViewHolder> {

    private final ArrayList<HistoryVisit> visits = new ArrayList<>();
    private OnVisitActionListener visitSelectListener;
    /**
     * Produces the full month name, a two-digit day and a four-digit year in the device's default
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    private LayoutInflater inflater;

    public VisitsHistoryAdapter(Context context) {
        // Dates are formatted in GMT, so the day shown is the GMT calendar day, which can differ
        // from the local day near midnight.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.visit_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HistoryVisit visit = visits.get(position);
        final VisitClickListener visitClickListener = new VisitClickListener(visit);
        holder.serviceName.setText(StringUtils.nullSafe(visit.getServiceLine()));

        String status = visit.getStatus();
        // Only these two statuses are recognised, case-insensitively. For any other or empty
        // status, the row shows the text and background it had when inflated.
        holder.visitStatus.setText(holder.defaultStatusText);
        holder.bgStatusLine.setBackgroundDrawable(holder.defaultStatusBackground);
        if (!TextUtils.isEmpty(status)) {
            if ("ConsultCancelled".equalsIgnoreCase(status)) {
                holder.visitStatus.setText(R.string.visit_status_canceled);
                holder.bgStatusLine.setBackgroundResource(R.drawable.bg_visit_canceled);
            } else if ("ConsultCompleted".equalsIgnoreCase(status)) {
                holder.visitStatus.setText(R.string.visit_status_completed);
                holder.bgStatusLine.setBackgroundResource(R.drawable.bg_visit_completed);
            }
        }
        // With a null start date, the date text is cleared.
        if (visit.getDateStarted() != null) {
            // The format object is shared by all rows, and every call here runs inside
            // onBindViewHolder.
            holder.visitDate.setText(dateFormat.format(visit.getDateStarted()));
        } else {
            holder.visitDate.setText(null);
        }
        holder.serviceName.setText(visit.getServiceLine());

        // The cast relies on this view's layout params being RecyclerView.LayoutParams.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // getItemCount() - 1 is the last index, so with one visit, position 0 takes the else
        // branch. For a topMargin of 8, only the last row gets a bottomMargin of 8; every earlier
        // row gets 0.
        if (position < getItemCount() - 1) {
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.bottomMargin = layoutParams.topMargin;
        }
        // Setting the params back makes the margin change take effect on the row.
        holder.itemView.setLayoutParams(layoutParams);
        holder.itemView.setOnClickListener(visitClickListener);
        // The show-more button is tinted again on every bind.
        ViewUtils.setPrimaryColor(holder.btnShowMore);
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    public void setData(List<HistoryVisit> historyVisits) {
        visits.clear();
        // The adapter keeps its own list, so the caller's list object is not held after this call.
        visits.addAll(historyVisits);
        notifyDataSetChanged();
    }

    public void setOnVisitSelectListener(OnVisitActionListener visitSelectListener) {
        this.visitSelectListener = visitSelectListener;
    }

    public interface OnVisitActionListener {
        void onVisitSelected(HistoryVisit visit);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView serviceName;
        public final TextView visitDate;
        public final TextView visitStatus;
        public final View btnShowMore;
        public final View bgStatusLine;
        private final CharSequence defaultStatusText;
        private final Drawable defaultStatusBackground;

        public ViewHolder(View itemView) {
            super(itemView);

            serviceName = (TextView) itemView.findViewById(R.id.service_name);
            visitDate = (TextView) itemView.findViewById(R.id.visit_date);
            visitStatus = (TextView) itemView.findViewById(R.id.visit_status);
            bgStatusLine = itemView.findViewById(R.id.bgStatusLine);
            btnShowMore = itemView.findViewById(R.id.show_more);
            // These values are captured in the constructor, before any bind changes them, so they
            // are the layout's own defaults.
            defaultStatusText = visitStatus.getText();
            defaultStatusBackground = bgStatusLine.getBackground();
        }
    }

    private class VisitClickListener implements View.OnClickListener {

        private final HistoryVisit visit;

        public VisitClickListener(HistoryVisit visit) {
            this.visit = visit;
        }

        @Override
        public void onClick(View v) {
            // The listener is looked up at click time, so one registered after binding still
            // receives clicks.
            if (visitSelectListener != null) {
                visitSelectListener.onVisitSelected(visit);
            }
        }
    }
}
