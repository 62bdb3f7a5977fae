/*
 * Shows a searchable list of languages and returns the one the user taps to the calling activity.
 * The list and the current language come only from the launching intent, as parcelable
 * LanguageEntry items plus a name. Typing in the search field re-runs the adapter's filter.
 * Selecting a row finishes the activity with RESULT_OK and both the long and short language names.
 */
package com.torsalia.urbani.gui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.LanguageListAdapter;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.json.LanguageEntry;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;

public final class LanguagesFragment extends BaseFragment implements TextWatcher,
        LanguageListAdapter.OnLanguageActionListener,
        SwipeRefreshLayout.OnRefreshListener {

    private Profile profile;

    private SwipeRefreshLayout refresher;
    /**
     * The adapter uses the application context and keeps the language list and selection across
     * view re-creation.
     */
    private final LanguageListAdapter languageAdapter = new LanguageListAdapter(Application.getContext());
    private EditText searchField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        profile = realmHelper.getProfile();
    }

    @Override
    public void onDestroy() {
        profile = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        webApi.subscribe(this);

        View rootView = inflater.inflate(R.layout.fragment_language, container, false);

        RecyclerView languageList = (RecyclerView) rootView.findViewById(R.id.languageList);
        languageList.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(container.getContext());
        languageList.setLayoutManager(llm);
        languageList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));

        languageAdapter.setOnLanguageSelectListener(this);
        languageList.setAdapter(languageAdapter);

        refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);
        searchField = (EditText) ViewUtils.find(rootView, R.id.search_filter);

        // Swipe-to-refresh is switched off because the list never reloads. All data arrives with
        // the intent, so onRefresh has nothing to fetch.
        refresher.setEnabled(false);

        Intent intent = activity.getIntent();
        if (null != intent) {
            // The languages must come as a parcelable list of LanguageEntry. When the extra is
            // missing or empty, the screen shows an empty list.
            ArrayList<LanguageEntry> languages = intent.getParcelableArrayListExtra("LANGUAGES_INFO_EXTRA");
            if (null != languages && !languages.isEmpty()) {
                String currentLanguage = intent.getStringExtra("CURRENT_LANGUAGE_NAME_EXTRA");
                // The selection is matched by the long name, which is the value onLanguageSelected
                // later returns under the same key.
                languageAdapter.setSelected(currentLanguage);
                languageAdapter.setLanguagesList(languages);
                // Applies the current search text right away so the first visible rows agree with
                // the field.
                languageAdapter.getFilter().filter(searchField.getText().toString());
            }
        }

        searchField.addTextChangedListener(this);
        setupActionBar(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Paired with the subscribe call in onCreateView, so the registration lasts only as long
        // as the view.
        webApi.unsubscribe(this);
        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        languageAdapter.getFilter().filter(searchField.getText().toString());
    }


    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void onRefresh() {
        // Only delegates to the base class, because refreshing is disabled in onCreateView.
        super.onRefresh();
    }


    @Override
    public void onLanguageSelected(int position) {
        ViewUtils.hideKeyboard(activity);
        // The position refers to the filtered list, so the adapter maps it back to the language
        // shown in that row.
        LanguageListAdapter.LanguageName language = languageAdapter.getSelectItemName(position);
        Intent intent = new Intent();
        // Both forms of the name are returned: the long name under the key the screen reads on
        // entry, and the short name under a separate key.
        intent.putExtra("CURRENT_LANGUAGE_NAME_EXTRA", language.nameLong);
        intent.putExtra("CURRENT_LANGUAGE_SHORT_NAME_EXTRA", language.nameShort);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        new EditTextBehaviour(searchField, R.drawable.cross, R.drawable.ic_search_grey);
    }
}
