/*
 * Backs a selectable RecyclerView list of languages built from LanguageEntry objects, using a row
 * layout with a check icon. setLanguagesList keeps only enabled entries and wraps each one in a
 * LanguageName holding the code and the display name. It marks any entry whose name matches the
 * stored selection, then sorts by display name. Rows are bound from filteredLanguageList, which
 * CommonFilter shares with languageList, and click positions index that filtered list.
 * getSelectItemName moves the check mark and returns the whole LanguageName, so the caller gets
 * the code as well as the name.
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
import com.torsalia.urbani.model.json.LanguageEntry;
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ViewHolder> implements Filterable {

    public interface OnLanguageActionListener {

        void onLanguageSelected(int position);

    }


    private final LayoutInflater inflater;


    /**
     * Rows built by setLanguagesList; filteredLanguageList is what the RecyclerView shows, and
     * every position here refers to it.
     */
    private final ArrayList<LanguageName> languageList = new ArrayList<>();
    private final ArrayList<LanguageName> filteredLanguageList = new ArrayList<>();

    /**
     * Shares both final lists with the filter; they are only cleared and refilled, so the filter
     * keeps seeing the current rows.
     */
    private CommonFilter<LanguageName> filter = new CommonFilter<>(this,
            languageList,
            filteredLanguageList);

    /**
     * Compared with each entry's name, not its code, ignoring case; it only takes effect on the
     * next setLanguagesList.
     */
    private String selectedLanguage;

    private OnLanguageActionListener onLanguageActionListener;



    public LanguageListAdapter(Context context) {
        filteredLanguageList.addAll(languageList);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    public void setOnLanguageSelectListener(OnLanguageActionListener listener) {
        this.onLanguageActionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_item_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LanguageName language = filteredLanguageList.get(position);

        // Captures the bind-time position; rebinding a recycled holder replaces this listener.
        LanguageClickListener itemClickLister = new LanguageClickListener(position);

        holder.name.setText(language.nameLong);
        holder.selected.setVisibility(language.selected ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(itemClickLister);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredLanguageList.size();
    }


    /**
     * Marks only position as selected across the filtered list and clears the rest, then redraws
     * all rows and returns that row's model. For example, four rows and position 2 leave only row
     * 2 checked. An out-of-range position clears every mark and then throws from get.
     */
    public LanguageName getSelectItemName(int position) {
        for (int i = 0; i < filteredLanguageList.size(); i++) {
            LanguageName languageName = filteredLanguageList.get(i);

            languageName.selected = i == position;
        }

        notifyDataSetChanged();

        return filteredLanguageList.get(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Stores the name only; nothing is redrawn until setLanguagesList rebuilds the rows.
     */
    public void setSelected(String language) {
        selectedLanguage = language;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public ImageView selected;

        public ViewHolder(View itemView) {
            super(itemView);
            selected = ViewUtils.find(itemView, R.id.selected_icon);
            name = ViewUtils.find(itemView, R.id.item_name);

            ViewUtils.setAccentColor(selected);
        }
    }


    /**
     * The parameter shadows the field, hence this.languageList for the adapter's own list. A null
     * argument throws NullPointerException in the for-each.
     */
    public void setLanguagesList(List<LanguageEntry> languageList) {
        this.languageList.clear();

        for (LanguageEntry language : languageList) {
            Logger.d("");
            // Disabled entries are dropped entirely, so they can never be shown or selected.
            if (language.getEnabled()) {
                LanguageName languageName = new LanguageName(language);

                if (selectedLanguage != null && selectedLanguage.equalsIgnoreCase(language.getName()))
                    languageName.selected = true;

                this.languageList.add(languageName);
            }
        }

        // sort the list
        Collections.sort(this.languageList, new Comparator<LanguageName>() {
            @Override
            public int compare(LanguageName s1, LanguageName s2) {
                String name1 = StringUtils.nullSafe(s1.getFilterValue());
                String name2 = StringUtils.nullSafe(s2.getFilterValue());

                // Case-sensitive compareTo on the display name, so "Zulu" sorts before "english"
                // because 'Z' is 90 and 'e' is 101.
                return name1.compareTo(name2);
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Reports only the position; the language itself is read through getSelectItemName.
     */
    private class LanguageClickListener implements View.OnClickListener {


        private final int position;



        public LanguageClickListener(int position) {
            this.position = position;

        }



        @Override
        public void onClick(View v) {
            if (onLanguageActionListener != null) {
                onLanguageActionListener.onLanguageSelected(position);
            }
        }
    }

    /**
     * Public so callers of getSelectItemName can read nameShort, the entry code, along with
     * nameLong; filtering and sorting use only nameLong.
     */
    public class LanguageName implements CommonFilter.FilterableItem {

        public final String nameShort;
        public final String nameLong;

        public boolean selected;

        @NotNull
        @Override
        public String getFilterValue() {
            return nameLong == null ? "" : nameLong;
        }


        public LanguageName(LanguageEntry languageEntry) {
            nameShort = languageEntry.getCode();
            nameLong = languageEntry.getName();
            selected = false;

        }
    }



}
