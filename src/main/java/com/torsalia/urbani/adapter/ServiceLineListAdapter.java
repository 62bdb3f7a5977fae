/*
 * Shows service lines as a RecyclerView list of rows, each with a name and a selection icon.
 * setServiceLines fills and sorts the full list. Rows are bound from the filtered list that
 * CommonFilter shares with it, so row count and positions follow that filtered list. A row click
 * goes through ServiceLineClickListener, which first marks that name selected through
 * setSelectedItem and then tells the registered OnServiceActionListener. The selection is held as
 * a name string, so every row carrying that same name shows the icon.
 */
package com.torsalia.urbani.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.json.ServiceLine;
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ServiceLineListAdapter extends RecyclerView.Adapter<ServiceLineListAdapter.ViewHolder> implements Filterable {

    /**
     * Full list, sorted by order. It is filled only by setServiceLines and is handed to the filter
     * as its source list.
     */
    private final ArrayList<ServiceLine> serviceLines = new ArrayList<>();
    /**
     * Rows actually shown. getItemCount and onBindViewHolder both read this list, so positions
     * always index into it.
     */
    private final ArrayList<ServiceLine> filteredServiceLines = new ArrayList<>();
    private final LayoutInflater inflater;
    private final CommonFilter<ServiceLine> filter;
    private OnServiceActionListener onServiceActionListener;
    private Context context;
    /**
     * Name of the selected service, compared with equals against each row's name. While it is
     * null, no row shows the icon.
     */
    private String selectedService;

    public ServiceLineListAdapter(Context context) {
        this.filter = new CommonFilter<>(this, this.serviceLines, filteredServiceLines);
        this.filteredServiceLines.addAll(serviceLines);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void setOnServiceSelectListener(OnServiceActionListener listener) {
        this.onServiceActionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.row_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null name hides the icon. Any exception is only logged, so a recycled row
        // keeps the icon visibility and click listener from its earlier bind.
        try {
            final ServiceLine serviceLine = filteredServiceLines.get(position);
            // A new listener is made on every bind and holds this row's ServiceLine, so a click
            // reports the item bound now rather than a position.
            final ServiceLineClickListener serviceLineClickListener = new ServiceLineClickListener(serviceLine);
            final String name = serviceLine.getName();

            holder.name.setText(name);
            holder.selected.setVisibility(name != null && name.equals(selectedService) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(serviceLineClickListener);
        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can name a different service after filtering.
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredServiceLines.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setServiceLines(List<ServiceLine> serviceLineList) {
        serviceLines.clear();
        serviceLines.addAll(serviceLineList);

        // Orders by the order string, compared as text after StringUtils.nullSafe handles a null
        // order. Because the comparison is lexical, "10" sorts before "9".
        Collections.sort(serviceLines, new Comparator<ServiceLine>() {
            @Override
            public int compare(ServiceLine s1, ServiceLine s2) {
                String s1Order = StringUtils.nullSafe(s1.getOrder());
                String s2Order = StringUtils.nullSafe(s2.getOrder());
                return s1Order.compareTo(s2Order);
            }
        });
    }

    public void setSelectedItem(String service) {
        // Every row is redrawn because the old and new selected rows may sit anywhere in the list.
        selectedService = service;
        notifyDataSetChanged();
    }

    private class ServiceLineClickListener implements View.OnClickListener {

        private final ServiceLine serviceLine;

        public ServiceLineClickListener(ServiceLine serviceLine) {
            this.serviceLine = serviceLine;
        }

        @Override
        public void onClick(View v) {
            // The selection is stored before the listener runs, so the listener already sees
            // selectedService set to this name.
            setSelectedItem(serviceLine.getName());
            if (onServiceActionListener != null) {
                onServiceActionListener.onServiceSelected(serviceLine);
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
            // The icon tint is applied once, when the holder is created, and not again on each
            // bind.
            ViewUtils.setAccentColor(selected);
        }
    }

    public interface OnServiceActionListener {
        void onServiceSelected(ServiceLine serviceLine);
    }
}
