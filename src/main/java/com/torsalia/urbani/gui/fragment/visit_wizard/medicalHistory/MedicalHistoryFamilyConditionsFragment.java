/*
 * Shows a checkable, searchable list of family medical conditions and saves the checked entries.
 * onViewCreated sets up a MedicalHistoryListAdapter on the list container and search field. It
 * loads the family conditions from the passed medical list as items, and the saved standard and
 * custom family conditions as selections. The search view's add action inserts new text as a
 * checked item unless an identical entry exists. Saving requires at least one checked item. The
 * adapter's default and user selections then replace the two family-condition fields, and the base
 * saveData posts them.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.MedicalHistoryListAdapter;
import com.torsalia.urbani.databinding.FragmentMedicalHistoryFamilyConditionsBinding;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.ViewUtils;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class MedicalHistoryFamilyConditionsFragment extends MedicalHistoryBaseFragment implements View.OnClickListener, MedicalHistoryListAdapter.OnItemActionInterface {

    public static final String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistoryFamilyConditionsBinding binding;
    private MedicalHistoryListAdapter listAdapter;
    private boolean isChanged;

    public static MedicalHistoryBaseFragment create(boolean isFromVisit, MedicalList medList) {
        MedicalHistoryFamilyConditionsFragment fragment = new MedicalHistoryFamilyConditionsFragment();
        setBundle(fragment, isFromVisit, medList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_family_conditions, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to empty when the medical list lacks a special section. Otherwise it is that
        // section's none entry, passed on to the adapter.
        String noneText = "";

        if (medicalList.getSpecial() != null) {
            noneText = medicalList.getSpecial().getNone();
        }

        EditText searchField = binding.searchView.getSearchField();

        listAdapter = new MedicalHistoryListAdapter(activity, binding.listContainer, searchField, noneText);

        // The container is GONE while the search field has focus. When focus is lost, the top
        // slide transition must begin before setVisibility so that the container slides back in
        // rather than popping.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TransitionManager.beginDelayedTransition(binding.vHiddenContainer, new Slide(Gravity.TOP));
                }
                binding.vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        // Must be final because the anonymous add listener appends to it. It starts as the
        // catalogue family conditions.
        final List<String> list = new ArrayList<>();
        List<String> selectedList = new ArrayList<>();
        list.addAll(medicalList.getPatientFamilyConditions());

        // Merging the saved other entries with the standard ones keeps earlier custom additions
        // checked on reopening.
        selectedList.addAll(medicalHistoryData.getPatientFamilyConditions());
        selectedList.addAll(medicalHistoryData.getPatientFamilyConditionsOther());

        binding.searchView.setOnClickListener(new FilteredSearchView.OnClickListener() {
            @Override
            public void onAddClick(String text) {

                // Nothing is added for empty input, but the keyboard is still hidden. The
                // comparison is exact. For example, "Diabetes" is skipped when present, while
                // "diabetes " with a trailing space counts as new and is added checked.
                if (!TextUtils.isEmpty(text)) {
                    boolean isContains = false;
                    navigator.removeNotification();

                    for (String str : list) {
                        if (TextUtils.equals(str, text)) {
                            isContains = true;
                            break;
                        }
                    }

                    if (!isContains) {
                        listAdapter.addSelectedItem(text);
                        // Recording the new text in the list makes the next add of the same text a
                        // no-op.
                        list.add(text);
                    }
                }
                ViewUtils.hideKeyboard(activity);
            }
        });

        // Populates the adapter only after the focus and add listeners are wired.
        listAdapter.setListItems(list, selectedList);
        listAdapter.setOnItemActionInterface(this);
    }

    @Override
    protected void saveClick() {
        // An empty selection shows the "select at least one" notice and stops. Otherwise both
        // family-condition fields are replaced from the adapter before the request goes out
        // through saveData.
        boolean isValid = listAdapter.hasCheckedItem();

        if (isValid) {
            medicalHistoryData.setPatientFamilyConditions(listAdapter.getDefaultSelected());
            medicalHistoryData.setPatientFamilyConditionsOther(listAdapter.getUsersSelected());
            super.saveData();
        }
        else {
            navigator.showNotification(getString(R.string.selec_at_leaste_one));
        }
    }

    @Override
    public void onItemChecked(String item, boolean isChecked) {
        if (isChecked) {
            onFieldValid();
        }
        isChanged = true;
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
    }

}
