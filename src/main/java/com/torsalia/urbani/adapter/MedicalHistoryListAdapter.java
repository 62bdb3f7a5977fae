/*
 * Shows medical-history entries as a checkbox list with an optional 'none' entry, draws the rows
 * straight into a LinearLayout, and narrows them by the text of a search field. setListItems
 * builds listItems from default and previously selected strings, and every refreshList call runs
 * the filter, which is handed both listItems and filteredItems; rows are always drawn from
 * filteredItems. A checkbox toggle updates the item, clears the opposing choice ('none' versus the
 * rest), reports through OnItemActionInterface, re-filters and empties the search field.
 * getDefaultSelected, getUsersSelected and hasCheckedItem read the result back from listItems.
 */
package com.torsalia.urbani.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.model.json.MedicalListItem;
import com.torsalia.urbani.utils.CommonCheckedFilter;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Medical history adapter for selectable elements with custom view.
 */
public final class MedicalHistoryListAdapter extends BaseAdapter implements Filterable, TextWatcher {

    /**
     * Every entry, with the none entry at index 0 when noneSelectionText is non-empty; the
     * read-back methods scan this list, while rows come from filteredItems.
     */
    private final ArrayList<MedicalListItem> listItems = new ArrayList<MedicalListItem>();
    private final ArrayList<MedicalListItem> filteredItems = new ArrayList<MedicalListItem>();

    private final LayoutInflater inflater;
    /**
     * getFilter returns this one instance, so every refreshList overload goes through it.
     */
    private final CommonCheckedFilter<MedicalListItem> filter;
    private LinearLayout listContainer;
    private EditText searchField;
    private String noneSelectionText;
    private OnItemActionInterface onItemActionInterface;
    private BaseActivity context;

    /**
     * searchView may be null, in which case no text is watched and refreshList filters with an
     * empty string.
     */
    public MedicalHistoryListAdapter(BaseActivity context, LinearLayout container, EditText searchView, String none) {
        filter = new CommonCheckedFilter<>(this, listItems, filteredItems);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listContainer = container;
        this.searchField = searchView;
        noneSelectionText = none;
        this.context = context;

        filter.setNone(noneSelectionText);
        if (searchView != null) {
            searchField.addTextChangedListener(this);
        }
    }

    @Override
    public int getCount() {
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public MedicalListItem getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * When called from notifyDataSetChanged both convertView and parent are null, so each row is
     * freshly inflated and gets a new holder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.checked_item_layout, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) ViewUtils.find(convertView, R.id.item_name);
            holder.checkbox = (CheckBox) ViewUtils.find(convertView, R.id.checkbox);
            holder.divider = ViewUtils.find(convertView, R.id.divider);

            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();

        if (filteredItems != null && filteredItems.size() > 0 && position < filteredItems.size()) {
            final MedicalListItem item = filteredItems.get(position);

            // The check state is set before the listener below is attached, so binding a freshly
            // inflated row does not fire onCheckedChanged; a nameless item keeps the layout's
            // default text and check.
            if (!TextUtils.isEmpty(item.getName())) {
                holder.name.setText(item.getName());
                holder.checkbox.setChecked(item.isChecked());
            }

            // position is the shown position, so 'none' clears the others only when it is the
            // first shown row.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);

                    //if none is checked - uncheck other items
                    if (position == 0 && TextUtils.equals(item.getName(), noneSelectionText)) {
                        if (isChecked) {
                            // Starts at 1 to skip the none entry; it walks listItems, so entries
                            // hidden by the search are cleared too.
                            for (int i = 1; i < listItems.size(); i++) {
                                MedicalListItem item = listItems.get(i);
                                item.setChecked(false);
                            }
                        }
                    }
                    //if some item checked - check none as false
                    else {
                        if (isChecked) {
                            // Index 0 is treated as 'none' only when its name matches
                            // noneSelectionText, so a list built without a none entry keeps its
                            // first real entry checked.
                            MedicalListItem nonItem = listItems.get(0);
                            if (TextUtils.equals(nonItem.getName(), noneSelectionText)) {
                                nonItem.setChecked(false);
                            }
                        }
                    }
                    if (onItemActionInterface != null) {
                        onItemActionInterface.onItemChecked(item.getName(), isChecked);
                    }

                    //refresh list
                    refreshList();

                    // Clearing the text fires afterTextChanged, which filters again with an empty
                    // string so the full list returns after every toggle; focusability is switched
                    // off around the clear and then restored.
                    if (searchField != null) {
                        searchField.setFocusable(false);
                        searchField.setFocusableInTouchMode(false);
                        searchField.setText("");
                        searchField.setFocusable(true);
                        searchField.setFocusableInTouchMode(true);
                    }
                }
            });
            //hide last divider
            if (position == getCount() - 1) {
                // Rows built by notifyDataSetChanged are always new, so other rows never need
                // their divider made visible again.
                holder.divider.setVisibility(View.GONE);
            }
            ViewUtils.setCheckBoxPrimaryColor(holder.checkbox);
        }
        return convertView;
    }

    /**
     * Besides notifying observers, removes every child of the container and adds one new row per
     * shown item at full width and the state_list_item_height height; with a null container only
     * observers are told.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listContainer != null) {
            listContainer.removeAllViews();
            for (int i = 0; i < getCount(); i++) {
                View allergy = getView(i, null, null);
                listContainer.addView(allergy, LinearLayout.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.state_list_item_height));
            }
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Set stings to provide checkbox list items and set selected items. If selectedItemsList
     * is null, or empty, no items will be checked.
     */
    public void setListItems(List<String> defaultItemsList, List<String> selectedItemsList) {
        // Each default becomes a non-added entry, checked when it is also selected, and selected
        // strings missing from the defaults are appended as added, checked entries. For example
        // defaults [A, B] and selected [B, X] give [none, A, B checked, X checked and added], so
        // getDefaultSelected returns [B] and getUsersSelected returns [X].
        listItems.clear();

        //create none item
        final MedicalListItem noneMedicalListItem = new MedicalListItem(noneSelectionText, false, false);

        for (String defaultItem : defaultItemsList) {
            boolean isSelected = selectedItemsList != null && selectedItemsList.contains(defaultItem);
            listItems.add(new MedicalListItem(defaultItem, false, isSelected));

            if (noneMedicalListItem.isChecked() && isSelected) {
                noneMedicalListItem.setChecked(false);
            }
        }

        //add selected items. don't add default selected.
        if (selectedItemsList != null && !selectedItemsList.isEmpty()) {
            //if only one element is selected which is NONE
            if (selectedItemsList.size() == 1 && TextUtils.equals(selectedItemsList.get(0), "none")) {
                // A selection of exactly the token "none" checks the none entry; the token is
                // "none", not the display text, and getDefaultSelected maps it back the same way.
                noneMedicalListItem.setChecked(true);
            } else {
                for (String selectedText : selectedItemsList) {
                    MedicalListItem newItem;
                    boolean isSelected = true;

                    // skip items that are already in the default list
                    boolean isAdded = defaultItemsList.contains(selectedText);
                    // Defaults were already checked in the loop above, so only unknown strings
                    // become added entries.
                    if (!isAdded) {
                        newItem = new MedicalListItem(selectedText, true, isSelected);
                        listItems.add(newItem);
                        //user item is added - uncheck none item
                        if (noneMedicalListItem.isChecked()) {
                            noneMedicalListItem.setChecked(false);
                        }
                    }
                }
            }
        }
        // The none entry goes first so the index-0 checks elsewhere find it; with an empty none
        // text it is left out.
        if (!TextUtils.isEmpty(noneSelectionText)) {
            listItems.add(0, noneMedicalListItem);
        }
        // The shown list is emptied, then the filter is run with the current search text.
        filteredItems.clear();
        refreshList();
    }


    public void setOnItemActionInterface(OnItemActionInterface onItemActionInterface) {
        this.onItemActionInterface = onItemActionInterface;
    }

    public interface OnItemActionInterface {
        /**
         * Triggered on item selection
         */
        void onItemChecked(String itemName, boolean checked);
    }

    private class ViewHolder {
        public TextView name;
        public CheckBox checkbox;
        public View divider;
    }

    /**
     * Appends a user entry, clears the none entry, reports the text as checked and redraws the
     * container from the current filteredItems without running the filter.
     */
    public void addSelectedItem(String text) {
        listItems.add(new MedicalListItem(text, true));

        //user item is added - uncheck none item
        if (listItems.size() > 0) {
            MedicalListItem noneItem = listItems.get(0);

            if (TextUtils.equals(noneItem.getName(),noneSelectionText)) {
                noneItem.setChecked(false);
            }
        }

        if (onItemActionInterface != null) {
            onItemActionInterface.onItemChecked(text, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every search edit, including the clear done after a toggle, re-runs the filter with the new
     * text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        refreshList(s);
    }

    private void refreshList() {
        // Without a search field the filter gets an empty string.
        String searchString = "";
        if (searchField != null) {
            searchString = searchField.getText().toString();
        }
        refreshList(searchString);
    }

    private void refreshList(Editable s) {
        getFilter().filter(s);
    }

    private void refreshList(String s) {
        getFilter().filter(s);
    }

    /**
     * @return element of adapter which was not added by user and selected. If the user tap 'none'
     * this method will return only it. If no elements selected - empty list
     */
    public List<String> getDefaultSelected() {
        List<String> selectedItems = new ArrayList<String>();
        // Collects checked non-added entries in list order, reporting the none entry as the token
        // "none" so the result can be fed back to setListItems.
        for (MedicalListItem item : listItems) {
            if (item.isChecked() && !item.isAdded()) {
                if (TextUtils.equals(item.getName(), noneSelectionText)) {
                    selectedItems.add("none");
                } else {
                    selectedItems.add(item.getName());
                }
            }
        }
        return selectedItems;
    }

    /**
     * @return all elements in adapter which was added by user. If the element was not added - ignore
     * it. None field ignored too. If no elements added - empty list
     */
    public List<String> getUsersSelected() {
        List<String> selectedItems = new ArrayList<String>();
        // Only checked entries flagged as added count; the none entry is created unflagged, so it
        // is always skipped.
        for (MedicalListItem issue : listItems) {
            if (issue.isChecked() && issue.isAdded()) {
                selectedItems.add(issue.getName());
            }
        }
        return selectedItems;
    }

    /**
     * @return true is any checkbox is checked, otherwise false
     */
    public boolean hasCheckedItem() {
        for (MedicalListItem issue : listItems) {
            if (issue.isChecked()) {
                return true;
            }
        }
        return false;
    }
}
