/*
 * Backs a RecyclerView list of facilities in which each row shows a name, up to four compacted
 * address lines and a check icon for the selected facility. setFacilitiesList loads the models,
 * sorts facilitiesList by filter value and records the selected facility id. Selection is tracked
 * by id rather than by a flag on each row. Rows are bound from filteredFacilitiesList, which
 * CommonFilter shares with facilitiesList. A tap selects the tapped facility, redraws every row
 * and hands the FacilitiesModel itself to the listener, so no position mapping is needed.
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
import com.torsalia.urbani.model.FacilitiesModel;
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> implements Filterable {

    @Override public Filter getFilter() {
        return filter;
    }


    /**
     * Scratch list reused by every onBindViewHolder call; it is cleared at the start of each bind
     * and holds nothing between binds.
     */
    private List<String> lines = new ArrayList<>();

    public interface OnFacilityActionListener {

        void onFacilitySelected(FacilitiesModel facility);

    }



    private final LayoutInflater inflater;

    /**
     * Master list that gets sorted; rows are bound from filteredFacilitiesList.
     */
    private final ArrayList<FacilitiesModel> facilitiesList = new ArrayList<>();
    private final ArrayList<FacilitiesModel> filteredFacilitiesList = new ArrayList<>();

    private CommonFilter<FacilitiesModel> filter = new CommonFilter<>(this,
            facilitiesList,
            filteredFacilitiesList);

    /**
     * Id of the checked facility; while it is null or empty no row shows the check.
     */
    private String selectedFacilityId;


    private OnFacilityActionListener onFacilityActionListener;



    public LocationListAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    public void setOnFacilitySelectListener(OnFacilityActionListener listener) {
        this.onFacilityActionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.facility_item_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FacilitiesModel facility = filteredFacilitiesList.get(position);

        // Captures the model, not the position, so a tap reports the right facility even after
        // filtering changes positions.
        FacilityClickListener itemClickLister = new FacilityClickListener(facility);

        // collect the non-empty address lines
        lines.clear();
        // The four slots are street, street2, city/region and postal code; empty and null ones are
        // removed afterwards so the rest move up.
        lines.add(0, facility.getStreet());
        lines.add(1, facility.getStreet2());
        // City and region are joined as "City, Region" only when both have text; otherwise
        // whichever has text is used, and if neither has text the city value goes in and is
        // removed below.
        if (TextUtils.isEmpty(facility.getRegion())) {
            lines.add(2, facility.getCity());
        }
        else if (TextUtils.isEmpty(facility.getCity())){
            lines.add(2, facility.getRegion());
        }
        else {
            lines.add(2, String.format("%s, %s", facility.getCity(), facility.getRegion()));
        }
        lines.add(3, facility.getPostalCode());
        // Drops every "" and null. For example, street "1 Main", an empty street2, city "Oslo", an
        // empty region and postal "0150" give [1 Main, Oslo, 0150], shown in item1 to item3 with
        // item4 blank.
        lines.removeAll(Arrays.asList("", null));

        holder.name.setText(facility.getName());
        // All four fields are cleared first because holders are recycled, and a shorter address
        // must not keep lines from an earlier row.
        holder.item1.setText(null);
        holder.item2.setText(null);
        holder.item3.setText(null);
        holder.item4.setText(null);
        for (int i = 0; i < lines.size(); i++) {
            switch (i) {
                case 0:
                    holder.item1.setText(lines.get(i));
                    break;
                case 1:
                    holder.item2.setText(lines.get(i));
                    break;
                case 2:
                    holder.item3.setText(lines.get(i));
                    break;
                case 3:
                    holder.item4.setText(lines.get(i));
                    break;
            }
        }

        // Checked only when a selected id exists and equals this facility's id; TextUtils.equals
        // also handles a null getId.
        holder.selected.setVisibility(TextUtils.isEmpty(selectedFacilityId) ||
                !TextUtils.equals(facility.getId(), selectedFacilityId) ? View.INVISIBLE : View.VISIBLE);


        holder.itemView.setOnClickListener(itemClickLister);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredFacilitiesList.size();
    }


    /**
     * A null or empty id leaves the previous selection in place, yet the redraw still happens; the
     * whole list is redrawn so that the old checked row is cleared too.
     */
    private void setSelected(String facilityId) {
        if (!TextUtils.isEmpty(facilityId)) {
            selectedFacilityId = facilityId;
        }

        notifyDataSetChanged();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView item1;
        public TextView item2;
        public TextView item3;
        public TextView item4;
        public ImageView selected;

        public ViewHolder(View itemView) {
            super(itemView);
            selected = ViewUtils.find(itemView, R.id.selected_icon);
            name = ViewUtils.find(itemView, R.id.item_name);
            item1 = ViewUtils.find(itemView, R.id.sub_item_name1);
            item2 = ViewUtils.find(itemView, R.id.sub_item_name2);
            item3 = ViewUtils.find(itemView, R.id.sub_item_name3);
            item4 = ViewUtils.find(itemView, R.id.sub_item_name4);

            ViewUtils.setAccentColor(selected);
        }
    }


    /**
     * Both lists are cleared and refilled rather than replaced, so the filter keeps the same
     * instances. A null addressList throws from addAll.
     */
    public void setFacilitiesList(List<FacilitiesModel> addressList, String facilityId) {

        facilitiesList.clear();
        filteredFacilitiesList.clear();

        facilitiesList.addAll(addressList);
        filteredFacilitiesList.addAll(facilitiesList);

        Collections.sort(facilitiesList, new Comparator<FacilitiesModel>() {
            @Override
            public int compare(FacilitiesModel s1, FacilitiesModel s2) {
                // Each filter value goes through nullSafe before the case-sensitive compareTo.
                String name1 = StringUtils.nullSafe(s1.getFilterValue());
                String name2 = StringUtils.nullSafe(s2.getFilterValue());
                return name1.compareTo(name2);
            }
        });

        // Applies the id and triggers the redraw for the new rows; with an empty id the earlier
        // selection remains.
        setSelected(facilityId);
    }

    private class FacilityClickListener implements View.OnClickListener {


        private final FacilitiesModel facility;



        public FacilityClickListener(FacilitiesModel facility) {
            this.facility = facility;

        }



        @Override
        public void onClick(View v) {
            // Selection is set and the rows are redrawn before the callback, so the check mark
            // already points at this facility when the listener runs.
            setSelected(facility.getId());

            // With no listener set, a tap only moves the check mark.
            if (onFacilityActionListener != null) {
                onFacilityActionListener.onFacilitySelected(facility);
            }
        }
    }


}
