/*
 * Shows a checkable, searchable allergy list and saves the checked entries. onViewCreated builds a
 * MedicalHistoryListAdapter over the list container and the search field. It seeds the adapter
 * with the allergies from the passed medical list and with the user's saved standard and custom
 * allergies. It also hooks the search view so that typed text can be added once as a new checked
 * item. On save, at least one item must be checked. The adapter's default and user selections are
 * then written back to the two allergy fields, and the base saveData sends the request.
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
import com.torsalia.urbani.databinding.FragmentMedicalHistoryAllergiesBinding;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.ViewUtils;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class MedicalHistoryAllergiesFragment extends MedicalHistoryBaseFragment implements View.OnClickListener, MedicalHistoryListAdapter.OnItemActionInterface {

    public static final String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistoryAllergiesBinding binding;
    private MedicalHistoryListAdapter listAdapter;
    private boolean isChanged;

    public static MedicalHistoryBaseFragment create(boolean isFromVisit, MedicalList medList) {
        MedicalHistoryAllergiesFragment fragment = new MedicalHistoryAllergiesFragment();
        setBundle(fragment, isFromVisit, medList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_allergies, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays empty when the medical list has no special section. Otherwise it holds that
        // section's none entry, which is handed to the adapter.
        String noneText = "";

        if (medicalList.getSpecial() != null) {
            noneText = medicalList.getSpecial().getNone();
        }

        EditText searchField = binding.searchView.getSearchField();

        listAdapter = new MedicalHistoryListAdapter(activity, binding.listContainer, searchField, noneText);

        // While the search field has focus, the hidden container is set to GONE. When focus
        // leaves, the slide-from-top transition starts before the visibility change so that the
        // reappearance is animated.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TransitionManager.beginDelayedTransition(binding.vHiddenContainer, new Slide(Gravity.TOP));
                }
                binding.vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        // Final so the add listener below can append to it. It holds the catalogue allergies plus
        // any text the user adds through search.
        final List<String> list = new ArrayList<>();
        List<String> selectedList = new ArrayList<>();
        list.addAll(medicalList.getAllergies());

        // Both the standard and the other (custom) saved allergies go into the selected list, so
        // custom entries from earlier saves show as checked again.
        selectedList.addAll(medicalHistoryData.getAllergies());
        selectedList.addAll(medicalHistoryData.getAllergiesOther());

        binding.searchView.setOnClickListener(new FilteredSearchView.OnClickListener() {
            @Override
            public void onAddClick(String text) {

                // Empty text only hides the keyboard. The duplicate check uses exact,
                // case-sensitive TextUtils.equals. For example, with "Pollen" in the list, adding
                // "Pollen" does nothing, while "pollen" is added and checked.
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
                        // The text is appended to the local list so that adding the same text
                        // again is recognized as a duplicate.
                        list.add(text);
                    }
                }
                ViewUtils.hideKeyboard(activity);
            }
        });

        // Runs after the search listeners are wired, with the catalogue and selected lists built
        // above.
        listAdapter.setListItems(list, selectedList);
        listAdapter.setOnItemActionInterface(this);
    }

    @Override
    protected void saveClick() {

        // Without a checked item, the "select at least one" notification is shown and nothing is
        // sent. With one, the fields are filled and saveData is called directly.
        boolean isValid = listAdapter.hasCheckedItem();

        if (isValid) {
            medicalHistoryData.setAllergies(listAdapter.getDefaultSelected());
            medicalHistoryData.setAllergiesOther(listAdapter.getUsersSelected());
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
