/*
 * Shows pharmacies in a RecyclerView with name, address and a check icon, and lets a tap pick one.
 * setPharmacyList wraps each PharmacyData in a PharmacyName whose selected flag drives the icon,
 * marking the one whose id matches the stored pharmacyId, and resets the shown list to all
 * wrappers. The CommonFilter is handed both lists and matches on each wrapper's name, and rows are
 * bound from filteredPharmacyList. A tap stores the pharmacy id and passes its PharmacyData to
 * OnPharmacyActionListener.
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
import com.torsalia.urbani.model.json.PharmacyData;
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter for pharmacies list that shows name and address for A single pharmacy.
 */
public final class PharmaciesListAdapter extends RecyclerView.Adapter<PharmaciesListAdapter.ViewHolder> implements Filterable {

    /**
     * All wrappers in input order; filteredPharmacyList holds the shown ones and is what positions
     * index.
     */
    private final ArrayList<PharmacyName> pharmacyList = new ArrayList<PharmacyName>();
    private final ArrayList<PharmacyName> filteredPharmacyList = new ArrayList<PharmacyName>();
    private CommonFilter<PharmacyName> filter = new CommonFilter<PharmacyName>(this, pharmacyList, filteredPharmacyList);
    private final LayoutInflater inflater;
    private OnPharmacyActionListener onPharmacyActionListener;
    /**
     * Used to mark a pharmacy only when setPharmacyList next runs; changing it leaves existing
     * selected flags untouched.
     */
    private String pharmacyId;
    private Context context;

    public PharmaciesListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public interface OnPharmacyActionListener {
        public void onPharmacySelected(PharmacyData pharmacyData);
    }

    public void setOnPharmacySelectListener(OnPharmacyActionListener onPharmacyActionListener) {
        this.onPharmacyActionListener = onPharmacyActionListener;
    }

    /**
     * Initialize view for holder and make custom view holder
     *
     * @param parent    parent view group
     * @param viewType initialize viewType of a view in list. This value is not used here
     * @return custom view holder for pharmacies list
     */
    @Override
    public PharmaciesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = inflater.inflate(R.layout.pharmacy_item_layout, parent, false);

        return new ViewHolder(convertView);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView pharmacyName;
        public TextView pharmacyAddress;
        public ImageView selected;

        public ViewHolder(View view) {
            super(view);
            selected = (ImageView) ViewUtils.find(view, R.id.selected_icon);
            pharmacyName = (TextView) ViewUtils.find(view, R.id.item_name);
            pharmacyAddress = (TextView) ViewUtils.find(view, R.id.sub_item_name);

            ViewUtils.setAccentColor(selected);
        }
    }

    @Override
    public void onBindViewHolder(PharmaciesListAdapter.ViewHolder viewHolder, int position) {
        final PharmacyName pharmacyName = filteredPharmacyList.get(position);
        final PharmacyClickListener clickListener = new PharmacyClickListener(pharmacyName.data);

        viewHolder.pharmacyName.setText(pharmacyName.data.getName());
        // Two lines: the first address line with a trailing comma, then state, city and zip
        // separated by spaces.
        viewHolder.pharmacyAddress.setText(String.format("%s, \n%s %s %s", pharmacyName.data.getAddress1(),
                pharmacyName.data.getState(), pharmacyName.data.getCity(), pharmacyName.data.getZip()));
        // INVISIBLE rather than GONE keeps the icon's space in unmarked rows.
        viewHolder.selected.setVisibility(pharmacyName.selected ? View.VISIBLE : View.INVISIBLE);
        viewHolder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class PharmacyClickListener implements View.OnClickListener {
        private final PharmacyData pharmacyData;

        public PharmacyClickListener(PharmacyData pharmacyData) {
            this.pharmacyData = pharmacyData;
        }

        @Override
        public void onClick(View v) {
            // Only the stored id changes before the redraw; the icon follows the wrapper flags,
            // which this does not update.
            setSelectedItem(pharmacyData.getPharmacyId());

            if (onPharmacyActionListener != null) {
                onPharmacyActionListener.onPharmacySelected(pharmacyData);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredPharmacyList.size();
    }

    public PharmacyData getSelectItemData(int position) {
        // Marks only the given shown position and clears the other shown rows; for three rows and
        // position 1 the flags become false, true, false. Wrappers hidden by the filter keep their
        // old flags.
        for (int i = 0; i < filteredPharmacyList.size(); i++) {
            filteredPharmacyList.get(i).selected = (i == position);
        }
        notifyDataSetChanged();
        return filteredPharmacyList.get(position).data;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setSelectedItem(String id) {
        this.pharmacyId = id;
        notifyDataSetChanged();
    }

    /**
     * Sets the list of pharmacies and marks the one matching the selected pharmacy id.
     *
     * @param list list of pharmacies
     */
    public void setPharmacyList(ArrayList<PharmacyData> list) {
        pharmacyList.clear();

        if (list != null) {
            int position = 0;
            for (PharmacyData ci : list) {
                pharmacyList.add(new PharmacyName(ci));
                // TextUtils.equals treats two nulls as equal, so with no stored id any pharmacy
                // whose id is also null is marked.
                pharmacyList.get(position).selected = TextUtils.equals(pharmacyList.get(position).data.getPharmacyId(), pharmacyId);
                position++;
            }
            // Resetting the shown list to every pharmacy drops any earlier filter result.
            filteredPharmacyList.clear();
            filteredPharmacyList.addAll(pharmacyList);
        } else {
            filteredPharmacyList.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Pairs a pharmacy with its selection flag; getFilterValue gives the filter the name, or an
     * empty string when the data or name is null.
     */
    private class PharmacyName implements CommonFilter.FilterableItem {
        public final PharmacyData data;
        public boolean selected;

        public PharmacyName(PharmacyData data) {
            this.data = data;
            this.selected = false;
        }

        @NotNull
        @Override
        public String getFilterValue() {
            return (data==null || data.getName()==null ? "" : data.getName());
        }
    }
}
