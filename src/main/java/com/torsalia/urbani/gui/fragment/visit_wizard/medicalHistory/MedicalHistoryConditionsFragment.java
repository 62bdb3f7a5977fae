/*
 * Shows a checkable, searchable list of patient conditions and saves the checked entries.
 * onViewCreated creates a MedicalHistoryListAdapter over the list container and search field. It
 * fills the adapter with the conditions offered by the passed medical list, with the saved
 * standard and custom conditions marked as selected. It wires the search view so that new text
 * becomes a checked item only once. saveClick requires at least one checked item. It then splits
 * the adapter selection into the default and other condition fields before calling the base
 * saveData.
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
import com.torsalia.urbani.databinding.FragmentMedicalHistoryConditionsBinding;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.ViewUtils;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class MedicalHistoryConditionsFragment extends MedicalHistoryBaseFragment implements View.OnClickListener, MedicalHistoryListAdapter.OnItemActionInterface {

    public static final String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistoryConditionsBinding binding;
    private MedicalHistoryListAdapter listAdapter;
    private boolean isChanged;

    public static MedicalHistoryBaseFragment create(boolean isFromVisit, MedicalList medList) {
        MedicalHistoryConditionsFragment fragment = new MedicalHistoryConditionsFragment();
        setBundle(fragment, isFromVisit, medList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_conditions, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Empty unless the medical list has a special section. In that case it takes that
        // section's none entry, which the adapter receives.
        String noneText = "";

        if (medicalList.getSpecial() != null) {
            noneText = medicalList.getSpecial().getNone();
        }

        EditText searchField = binding.searchView.getSearchField();

        listAdapter = new MedicalHistoryListAdapter(activity, binding.listContainer, searchField, noneText);

        // Hides the container while the search field is focused. On losing focus, the slide
        // transition is started first so that making the container visible again animates from the
        // top.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TransitionManager.beginDelayedTransition(binding.vHiddenContainer, new Slide(Gravity.TOP));
                }
                binding.vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });


        // Declared final for use inside the add listener. It accumulates the catalogue conditions
        // plus any conditions typed in by the user.
        final List<String> list = new ArrayList<>();
        List<String> selectedList = new ArrayList<>();
        list.addAll(medicalList.getPatientConditions());

        // Saved custom conditions are merged in with the standard ones so that both reappear
        // checked.
        selectedList.addAll(medicalHistoryData.getPatientConditions());
        selectedList.addAll(medicalHistoryData.getPatientConditionsOther());

        binding.searchView.setOnClickListener(new FilteredSearchView.OnClickListener() {
            @Override
            public void onAddClick(String text) {

                // Blank input skips straight to hiding the keyboard. The match is exact and
                // case-sensitive, so "Asthma" is rejected when already listed, but "asthma" is
                // added as a new checked item.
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
                        // Appending the text here means that a repeated add of the same text is
                        // caught by the loop above.
                        list.add(text);
                    }
                }
                ViewUtils.hideKeyboard(activity);
            }
        });

        // Hands the adapter the full item list and the previous selections once the listeners are
        // in place.
        listAdapter.setListItems(list, selectedList);
        listAdapter.setOnItemActionInterface(this);
    }

    @Override
    protected void saveClick() {

        // With nothing checked, the user sees the "select at least one" notice and no request is
        // made. Otherwise the two condition fields are overwritten from the adapter and the data
        // is sent.
        boolean isValid = listAdapter.hasCheckedItem();

        if (isValid) {
            medicalHistoryData.setPatientConditions(listAdapter.getDefaultSelected());
            medicalHistoryData.setPatientConditionsOther(listAdapter.getUsersSelected());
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
