/*
 * Search field combined with an add button. While the trimmed text is empty a search icon shows;
 * once there is content, the icon gives way to an add button whose press hands the trimmed text to
 * a listener and clears the field. The view implements TextWatcher and View.OnClickListener
 * itself, and the nested OnClickListener interface is the outward callback.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

public class FilteredSearchView extends RelativeLayout implements TextWatcher, View.OnClickListener {
    private LayoutInflater inflater;
    private EditText searchField;
    private Button btnAdd;
    private ImageView icSearch;

    /**
     * The nested type shadows View.OnClickListener inside this class, which is why the implemented
     * interface is written out in full.
     */
    private FilteredSearchView.OnClickListener onClickListener;

    public FilteredSearchView(Context context) {
        super(context);
        initViews();
    }

    public FilteredSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FilteredSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of this
     * RelativeLayout before the lookups below.
     */
    void initViews() {
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.filtereble_search_view, this, true);
        searchField = (EditText) ViewUtils.find(this, R.id.search_item);
        btnAdd = (Button) ViewUtils.find(this, R.id.btnAdd);
        icSearch = (ImageView) ViewUtils.find(this, R.id.icSearch);
        searchField.addTextChangedListener(this);
        btnAdd.setOnClickListener(this);

        searchField.setFocusable(false);
        searchField.setFocusableInTouchMode(false);
        searchField.setFocusable(true);
        searchField.setFocusableInTouchMode(true);

        // The theming helpers are skipped in the layout editor preview.
        if (!isInEditMode()) {
            ViewUtils.setPrimaryColor(searchField);
            ViewUtils.setButtonPrimaryColor(btnAdd, false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty, so "  " keeps the search icon and hides the add
        // button.
        String text = String.valueOf(s).trim();
        if (text.length() > 0) {
            btnAdd.setVisibility(VISIBLE);
            icSearch.setVisibility(GONE);
        } else {
            btnAdd.setVisibility(GONE);
            icSearch.setVisibility(VISIBLE);
        }
    }

    /**
     * Receives the trimmed text at the moment the add button is pressed.
     */
    public interface OnClickListener {
        void onAddClick(String newItem);
    }

    /**
     * An overload taking the nested type, separate from View's setOnClickListener; passing a
     * View.OnClickListener would call the inherited method instead.
     */
    public void setOnClickListener(FilteredSearchView.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnAdd) {
            // With no listener set, a press does nothing and the text stays.
            if (onClickListener != null && searchField != null) {
                onClickListener.onAddClick(String.valueOf(searchField.getText()).trim());
                searchField.setFocusable(false);
                searchField.setFocusableInTouchMode(false);
                // Clearing the text fires afterTextChanged, which swaps the add button back for
                // the search icon.
                searchField.setText("");
                searchField.setFocusable(true);
                searchField.setFocusableInTouchMode(true);
            }
        }
    }

    public EditText getSearchField() {
        return searchField;
    }
}
