/*
 * Backs a selectable RecyclerView list of insurance names that share one row layout with a check
 * icon. setInsuranceList turns plain strings into InsuranceName rows, adds the localized none
 * entry and marks any row matching the name stored by setSelected. It then sorts the rows. Rows
 * are bound from filteredInsuranceList, which CommonFilter shares with insuranceList, so click
 * positions index the filtered list. A tap only reports its position to the listener, and the
 * check mark moves only when getSelectItemName is called with that position.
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
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class InsuranceListAdapter extends RecyclerView.Adapter<InsuranceListAdapter.ViewHolder> implements Filterable {

    /**
     * Returns the single CommonFilter built when the fields are initialized, so every caller
     * filters the same pair of lists.
     */
    @Override public Filter getFilter() {
        return filter;
    }



    /**
     * Callback for row taps; the int is the bind-time position in the filtered list, not in
     * insuranceList.
     */
    public interface OnInsuranceActionListener {

        void onInsuranceSelected(int position);

    }



    private final LayoutInflater inflater;

    private Context context;


    /**
     * Full set of rows built by setInsuranceList; every position in this adapter refers to
     * filteredInsuranceList instead.
     */
    private final ArrayList<InsuranceName> insuranceList = new ArrayList<>();
    private final ArrayList<InsuranceName> filteredInsuranceList = new ArrayList<>();

    /**
     * The filter gets this adapter and both final lists, which are only cleared or refilled and
     * never replaced, so filter and adapter keep working on the same instances.
     */
    private CommonFilter<InsuranceName> filter = new CommonFilter<>(this,
            insuranceList,
            filteredInsuranceList);

    /**
     * Kept across setInsuranceList calls and compared with equalsIgnoreCase; null selects nothing.
     */
    private String selectedInsurance;

    private OnInsuranceActionListener onInsuranceActionListener;



    public InsuranceListAdapter(Context context) {
        filteredInsuranceList.addAll(insuranceList);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept because setInsuranceList and the sort comparator read the localized none string
        // through it.
        this.context = context;
    }



    public void setOnInsuranceSelectListener(OnInsuranceActionListener listener) {
        this.onInsuranceActionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_item_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InsuranceName insurance = filteredInsuranceList.get(position);

        // A new listener per bind captures this position; rebinding a recycled holder replaces it.
        InsuranceClickListener itemClickLister = new InsuranceClickListener(position);

        holder.name.setText(insurance.name);
        // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when the
        // check moves.
        holder.selected.setVisibility(insurance.selected ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(itemClickLister);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredInsuranceList.size();
    }


    /**
     * Makes position the only selected row in the filtered list and clears all others, then
     * returns that row's name. For example, three rows and position 1 give false, true, false and
     * the name of row 1. All rows are redrawn because any of them may have lost the mark. A
     * position outside 0..size-1 clears every row and then throws from get.
     */
    public String getSelectItemName(int position) {
        for (int i = 0; i < filteredInsuranceList.size(); i++) {
            InsuranceName insuranceName = filteredInsuranceList.get(i);

            insuranceName.selected = i == position;
        }

        notifyDataSetChanged();
        return filteredInsuranceList.get(position).name;
    }


    /**
     * Only stored here. It marks a row on the next setInsuranceList call, matched ignoring case.
     */
    public void setSelected(String insurance) {
        selectedInsurance = insurance;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public ImageView selected;

        public ViewHolder(View itemView) {
            super(itemView);
            selected = ViewUtils.find(itemView, R.id.selected_icon);
            name = ViewUtils.find(itemView, R.id.item_name);

            // Tints the check icon once per holder instead of on every bind.
            ViewUtils.setAccentColor(selected);
        }
    }


    public void setInsuranceList(List<String> insuranceNameList) {
        insuranceList.clear();

        // A null list is treated as empty, so the result is only the none row.
        if (insuranceNameList == null) {
            insuranceNameList = new ArrayList<>();
        }


        // Inserted into the passed list itself, so a non-null argument gains this element and must
        // be modifiable.
        insuranceNameList.add(0, context.getString(R.string.none));

        for (String insurance:insuranceNameList) {
            InsuranceName insuranceName = new InsuranceName(insurance);
            // Every name equal ignoring case is marked, so duplicate names can give more than one
            // checked row.
            if (selectedInsurance != null && selectedInsurance.equalsIgnoreCase(insurance)) insuranceName.selected = true;
            insuranceList.add(insuranceName);

        }

        // sort the list
        Collections.sort(insuranceList, new Comparator<InsuranceName>() {
            @Override
            public int compare(InsuranceName s1, InsuranceName s2) {
                String name1 = StringUtils.nullSafe(s1.getFilterValue());
                String name2 = StringUtils.nullSafe(s2.getFilterValue());
                // move "None" ahead of the entry it is compared with
                int noneFirst = StringUtils.compareNoneFirst(name1, name2, context.getString(R.string.none));
                // Pairs without a none entry fall back to case-sensitive compareTo, so "Zeta"
                // sorts before "alpha" because uppercase letters have lower char values.
                return noneFirst != 0 ? noneFirst : name1.compareTo(name2);
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Holds only a position, so the listener learns where the tap was, not which insurance it was.
     */
    private class InsuranceClickListener implements View.OnClickListener {


        private final int position;



        public InsuranceClickListener(int position) {
            this.position = position;

        }



        @Override
        public void onClick(View v) {
            // With no listener set, taps do nothing.
            if (onInsuranceActionListener != null) {
                onInsuranceActionListener.onInsuranceSelected(position);
            }
        }
    }

    /**
     * Row model: the display name plus a mutable check flag set by setInsuranceList and
     * getSelectItemName.
     */
    private class InsuranceName implements CommonFilter.FilterableItem {

        public final String name;

        public boolean selected;

        @NotNull
        @Override
        public String getFilterValue() {
            // Returns "" for a null name, so filtering and sorting never see null.
            return name == null ? "" : name;
        }




        public InsuranceName(String n) {
            name = n;
            selected = false;

        }
    }



}
