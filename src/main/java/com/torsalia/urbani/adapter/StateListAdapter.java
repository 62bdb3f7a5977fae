/*
 * Lists state names as selectable rows, wrapping each string in a StateName that carries its own
 * selected flag. setStatesList rebuilds and sorts the full list and flags the entry that matches
 * the stored selectedState. The CommonFilter is built over that list and over the filtered list
 * that rows are bound from. Unlike a name comparison at bind time, the icon here follows each
 * item's flag. A row click only reports its filtered position to OnStateActionListener.
 * getSelectItemName takes such a position, moves the flag and returns the name.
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

public final class StateListAdapter extends RecyclerView.Adapter<StateListAdapter.ViewHolder> implements Filterable {

    /**
     * Full list of wrapped names in sorted order. It is the filter's source list.
     */
    private final ArrayList<StateName> stateList = new ArrayList<>();
    /**
     * Entries currently shown. Positions reported to the listener index into this list.
     */
    private final ArrayList<StateName> filteredStateList = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Field initialisers run before the constructor body, so the filter holds these same two list
     * instances for the adapter's whole life.
     */
    private CommonFilter<StateName> filter = new CommonFilter<>(this, stateList, filteredStateList);
    private OnStateActionListener onStateActionListener;
    private Context context;
    /**
     * Read only inside setStatesList, so a call to setSelected changes the flags only from the
     * next setStatesList call onward.
     */
    private String selectedState;

    public StateListAdapter(Context context) {
        this.filteredStateList.addAll(stateList);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void setOnStateSelectListener(OnStateActionListener onStateActionListener) {
        this.onStateActionListener = onStateActionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.row_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final StateName stateName = filteredStateList.get(position);
        // The listener keeps the position from bind time, and that filtered index is what a click
        // reports.
        final StateClickListener stateClickListener = new StateClickListener(position);

        holder.name.setText(stateName.name);
        // The icon reflects the stored flag, so it changes only after setStatesList or
        // getSelectItemName updates the flags.
        holder.selected.setVisibility(stateName.selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(stateClickListener);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredStateList.size();
    }

    /**
     * Clears every flag in stateList and filteredStateList and sets only the one at position. For example,
     * position 2 of 5 leaves only index 2 true. Items outside the filtered list are cleared too.
     * An out-of-range position throws only after all flags are cleared.
     */
    public String getSelectItemName(int position) {
        for (StateName stateName : stateList) {
            stateName.selected = false;
        }
        for (int i = 0; i < filteredStateList.size(); i++) {
            filteredStateList.get(i).selected = (i == position);
        }
        notifyDataSetChanged();
        return filteredStateList.get(position).name;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setSelected(String state) {
        selectedState = state;
    }

    public void setStatesList(List<String> statesList) {
        stateList.clear();
        for (String state : statesList) {
            StateName stateName = new StateName(state);
            // The match ignores case, so "texas" flags "Texas". Every entry that matches gets the
            // flag.
            if (selectedState != null && selectedState.equalsIgnoreCase(state)) {
                stateName.selected = true;
            }
            stateList.add(stateName);
        }

        Collections.sort(stateList, new Comparator<StateName>() {
            @Override
            public int compare(StateName s1, StateName s2) {
                // The sort key is getFilterValue, which turns a null name into an empty string
                // before the comparison.
                String s1Name = StringUtils.nullSafe(s1.getFilterValue());
                String s2Name = StringUtils.nullSafe(s2.getFilterValue());
                // The R.string.none text is ordered before every other name.
                int noneFirst = StringUtils.compareNoneFirst(s1Name, s2Name, context.getString(R.string.none));
                // After the none check, names compare case-sensitively, so a name starting with an
                // uppercase letter sorts before one starting with a lowercase letter.
                return noneFirst != 0 ? noneFirst : s1Name.compareTo(s2Name);
            }
        });

        notifyDataSetChanged();
    }

    public interface OnStateActionListener {
        /**
         * The int is a position in the filtered list, not a name.
         */
        void onStateSelected(int selectName);
    }

    private class StateClickListener implements View.OnClickListener {

        private final int position;

        public StateClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (onStateActionListener != null) {
                onStateActionListener.onStateSelected(position);
            }
        }
    }

    private class StateName implements CommonFilter.FilterableItem {
        public final String name;
        public boolean selected;

        public StateName(String state) {
            this.name = state;
            this.selected = false;
        }

        @NotNull
        @Override
        public String getFilterValue() {
            // Never returns null, which keeps the @NotNull contract. A null name therefore sorts
            // and filters as empty text.
            return name == null ? "" : name;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView selected;
        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);

            selected = ViewUtils.find(itemView, R.id.selected_icon);
            name = ViewUtils.find(itemView, R.id.item_name);
            // The tint is set once per holder, when it is created.
            ViewUtils.setAccentColor(selected);
        }
    }
}
