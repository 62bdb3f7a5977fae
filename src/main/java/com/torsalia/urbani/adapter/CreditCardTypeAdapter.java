/*
 * Gives a filterable list of card type names taken from a string-array resource, each with a check
 * mark for the selected one. The constructor fills cardList from that array and copies it into
 * filteredCardList, which getView, getCount and selection all read. setSelected marks a card by
 * name prefix, and getSelectItemName moves the mark to one position and returns that card's name.
 */
package com.torsalia.urbani.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.CommonFilter;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class CreditCardTypeAdapter extends BaseAdapter implements Filterable {

    /**
     * Loaded once when the class is initialised, through the application context, so the names
     * follow the locale in force at that moment.
     */
    private static final String[] types = Application.getContext().getResources().getStringArray(R.array.credit_card_name);

    private final ArrayList<CardName> cardList = new ArrayList<>();
    private final ArrayList<CardName> filteredCardList = new ArrayList<>();
    private final LayoutInflater inflater;
    private CommonFilter<CardName> filter;

    public CreditCardTypeAdapter(Context ctx) {
        // The CommonFilter receives both lists; it presumably fills filteredCardList, since this
        // adapter only reads from it.
        filter = new CommonFilter<CardName>(this, cardList, filteredCardList);
        for (String type : types) {
            cardList.add(new CardName(type));
        }
        filteredCardList.addAll(cardList);
        inflater = (LayoutInflater) ctx.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filteredCardList == null ? 0 : filteredCardList.size();
    }

    @Override
    public CardName getItem(int i) {
        return filteredCardList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Uses the holder-in-tag pattern: lookups and tinting happen only when a new view is inflated,
     * and recycled views reuse the holder stored in their tag.
     */
    @Override
    public View getView(int i, View currentView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.row_item_layout, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) ViewUtils.find(currentView, R.id.item_name);
            viewHolder.selected = (ImageView) ViewUtils.find(currentView, R.id.selected_icon);
            ViewUtils.setAccentColor(viewHolder.selected);
            currentView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) currentView.getTag();

        viewHolder.name.setText(filteredCardList.get(i).cardInfo);
        viewHolder.selected.setVisibility(filteredCardList.get(i).selected ? View.VISIBLE : View.INVISIBLE);

        return currentView;
    }

    /**
     * Clears every flag in the filtered list except the one at position, redraws, and returns that
     * card's name.
     */
    public String getSelectItemName(int position) {
        for (int i = 0; i < filteredCardList.size(); i++) {
            filteredCardList.get(i).selected = (i == position);
        }
        notifyDataSetChanged();
        return filteredCardList.get(position).cardInfo;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * A null or empty value is ignored. Otherwise the first card in the full list whose name
     * starts with the value is marked, for example "ab" marks "abc". No other flags are cleared,
     * so earlier marks remain.
     */
    public void setSelected(String card) {
        if (!TextUtils.isEmpty(card)) {
            for (CardName cardName : cardList) {
                if (cardName.cardInfo.startsWith(card)) {
                    cardName.selected = true;

                    // This notifyDataSetInvalidated call invalidates the adapter's data, a
                    // stronger signal than the changed notice used elsewhere in this class.
                    this.notifyDataSetInvalidated();
                    break;
                }
            }
        }
    }

    private class ViewHolder {
        public TextView name;
        public ImageView selected;
    }

    private class CardName implements CommonFilter.FilterableItem {
        public final String cardInfo;
        public boolean selected;

        public CardName(String name) {
            this.cardInfo = name;
            selected = false;
        }

        @Override
        @NotNull
        public String getFilterValue() {
            // Turns a null name into an empty string for the filter.
            return cardInfo == null ? "" : cardInfo;
        }
    }
}
