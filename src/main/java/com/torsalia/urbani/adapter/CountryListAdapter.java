/*
 * Lists countries as selectable rows, each showing the long name and a check icon on the chosen
 * entry. setCountriesList wraps each Country in a CountryName, marks the one matching the name
 * stored by setSelected, sorts the list by long name and redraws it. Binding, counting and
 * selection all read filteredCountryList, which the CommonFilter fills from countryList. Row taps
 * report only the position to an OnCountryActionListener.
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
import com.torsalia.urbani.model.json.Country;
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> implements Filterable {

    /**
     * countryList holds the complete sorted set, while filteredCountryList holds what is currently
     * shown; the filter is given both lists.
     */
    private final ArrayList<CountryName> countryList = new ArrayList<>();
    private final ArrayList<CountryName> filteredCountryList = new ArrayList<>();
    private OnCountryActionListener onCountryActionListener;
    private CommonFilter<CountryName> filter;
    private final LayoutInflater inflater;
    private String selectedCountry;

    public CountryListAdapter(Context ctx) {
        filter = new CommonFilter<CountryName>(this, countryList, filteredCountryList);
        filteredCountryList.addAll(countryList);
        inflater = (LayoutInflater) ctx.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnCountrySelectListener(OnCountryActionListener l) {
        this.onCountryActionListener = l;
    }

    @Override
    public CountryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = inflater.inflate(R.layout.row_item_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryListAdapter.ViewHolder holder, int position) {
        // Positions refer to the filtered list, so the same position can point to a different
        // country after filtering.
        final CountryName country = filteredCountryList.get(position);

        final CountryClickListener countryClickListener = new CountryClickListener(position);

        holder.name.setText(country.nameLong);
        holder.selected.setVisibility(country.selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(countryClickListener);
    }

    /**
     * The id is the position itself, so ids are not stable across filtering or re-sorting.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return filteredCountryList.size();
    }

    /**
     * Marks only the entry at position as selected, clears every other entry in the filtered list,
     * then returns it. For example, position 2 in a five-item list leaves only index 2 checked.
     */
    public CountryName getSelectItemName(int position) {
        for (int i = 0; i < filteredCountryList.size(); i++) {
            filteredCountryList.get(i).selected = (i == position);
        }
        notifyDataSetChanged();
        return filteredCountryList.get(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Only stored here; it takes effect in setCountriesList, so it has to be called before that
     * method.
     */
    public void setSelected(String country) {
        this.selectedCountry = country;
    }

    public void setCountriesList(List<Country> countriesList) {
        this.countryList.clear();
        for (Country country : countriesList) {
            CountryName item = new CountryName(country);
            // Matches the long name ignoring case; every country whose long name matches is
            // marked.
            if (selectedCountry != null && selectedCountry.equalsIgnoreCase(country.getNameLong())) {
                item.selected = true;
            }
            countryList.add(item);
        }

        // Sorts by the non-null filter value with String.compareTo, which is case-sensitive, so
        // uppercase names come before lowercase ones.
        Collections.sort(countryList, new Comparator<CountryName>() {
            @Override
            public int compare(CountryName s1, CountryName s2) {
                String s1name = StringUtils.nullSafe(s1.getFilterValue());
                String s2name = StringUtils.nullSafe(s2.getFilterValue());

                return s1name.compareTo(s2name);
            }
        });

        notifyDataSetChanged();
    }

    public interface OnCountryActionListener {
        void onCountrySelected(int position);
    }

    /**
     * Copies the fields it needs from a Country and adds the mutable selected flag that drives the
     * check icon.
     */
    public class CountryName implements CommonFilter.FilterableItem {
        public final String nameShort;
        public final String nameLong;
        public final int statesCount;
        public boolean selected;

        public CountryName(Country country) {
            nameShort = country.getNameShort();
            nameLong = country.getNameLong();
            statesCount = country.getStatesCount();
            selected = false;
        }

        @Override
        @NotNull
        public String getFilterValue() {
            // Gives the filter and the sort an empty string in place of a null long name.
            return nameLong == null ? "" : nameLong;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView selected;
        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            // The check icon is tinted with the accent color once, when the holder is created.
            selected = (ImageView) ViewUtils.find(itemView, R.id.selected_icon);
            name = (TextView) ViewUtils.find(itemView, R.id.item_name);
            ViewUtils.setAccentColor(selected);
        }
    }

    /**
     * Sends the position captured at bind time; the receiver has to read the filtered list to find
     * the country.
     */
    private class CountryClickListener implements View.OnClickListener {
        private final int position;

        public CountryClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (onCountryActionListener != null) {
                onCountryActionListener.onCountrySelected(position);
            }
        }
    }
}
