/*
 * Shows the surgical-history options from medicalList as a checklist, pre-checking the saved
 * default and user-added entries, and lets the user add custom entries through a search field. The
 * adapter owns the checked state: onItemChecked hears each change, and saveClick asks the adapter
 * for its default and user-added selections, stores them separately in medicalHistoryData, and
 * calls the base saveData. Saving needs at least one checked item; otherwise a notification is
 * shown instead.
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
import com.torsalia.urbani.databinding.FragmentMedicalHistorySurgeriesBinding;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.ViewUtils;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class MedicalHistorySurgeriesFragment extends MedicalHistoryBaseFragment implements View.OnClickListener,
        MedicalHistoryListAdapter.OnItemActionInterface {

    public final static String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistorySurgeriesBinding binding;
    private MedicalHistoryListAdapter listAdapter;
    private boolean isChanged;

    public static MedicalHistoryBaseFragment create(final boolean isFromVisit, final MedicalList medicalList) {
        final MedicalHistorySurgeriesFragment fragment = new MedicalHistorySurgeriesFragment();
        setBundle(fragment, isFromVisit, medicalList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_surgeries, container, false);
        return binding.getRoot();
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays empty when there is no special data; otherwise the special none text is handed to
        // the adapter.
        String noneSelectionText = "";
        if (medicalList.getSpecial() != null) {
            noneSelectionText = medicalList.getSpecial().getNone();
        }
        final EditText searchField = binding.searchView.getSearchField();

        listAdapter = new MedicalHistoryListAdapter(activity, binding.listContainer, searchField, noneSelectionText);
        // While the search field has focus the hidden container is gone; on losing focus it slides
        // back in from the top, whereas hiding it is not animated.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean isFocused) {
                if (!isFocused) {
                    TransitionManager.beginDelayedTransition(binding.vHiddenContainer, new Slide(Gravity.TOP));
                }
                binding.vHiddenContainer.setVisibility(isFocused ? View.GONE : View.VISIBLE);
            }
        });

        // list is a fresh copy of the offered options, so custom entries appended below do not
        // alter medicalList; selectedList merges saved defaults and saved custom entries into one
        // preselection.
        final List<String> list = new ArrayList<>();
        final List<String> selectedList = new ArrayList<>();

        list.addAll(medicalList.getSurgicalHistory());
        selectedList.addAll(medicalHistoryData.getSurgeries());
        selectedList.addAll(medicalHistoryData.getSurgeriesOther());

        binding.searchView.setOnClickListener(new FilteredSearchView.OnClickListener() {
            @Override
            public void onAddClick(final String addText) {
                // Matching is exact and case-sensitive through TextUtils.equals, so an entry
                // already in list, offered or added earlier, is neither added nor checked again; a
                // new one is selected in the adapter and appended to list so a later duplicate is
                // caught.
                if (!TextUtils.isEmpty(addText)) {
                    boolean isAlreadyContains = false;
                    navigator.removeNotification();
                    for (final String item : list) {
                        if (TextUtils.equals(item, addText)) {
                            isAlreadyContains = true;
                            break;
                        }
                    }

                    if (!isAlreadyContains) {
                        listAdapter.addSelectedItem(addText);
                        list.add(addText);
                    }
                }
                // The keyboard is hidden on every add click, including an empty add text that does
                // nothing else.
                ViewUtils.hideKeyboard(activity);

            }
        });
        // The adapter is filled after the add listener is in place and receives the same list
        // instance that the listener appends to.
        listAdapter.setListItems(list, selectedList);
        listAdapter.setOnItemActionInterface(this);
    }

    @Override
    protected void saveClick() {
        // At least one checked item is required; the adapter then splits the checked items into
        // the offered ones and the user-added ones.
        boolean isValid = listAdapter.hasCheckedItem();
        if (isValid) {
            medicalHistoryData.setSurgeries(listAdapter.getDefaultSelected());
            medicalHistoryData.setSurgeriesOther(listAdapter.getUsersSelected());
            // Calls saveData directly rather than the base saveClick.
            super.saveData();
        } else {
            navigator.showNotification(getString(R.string.selec_at_leaste_one));
        }
    }

    @Override
    public void onItemChecked(final String item, final boolean isChecked) {
        // Only checking an item calls onFieldValid; unchecking just records the change in
        // isChanged.
        if (isChecked) {
            onFieldValid();
        }
        isChanged = true;
    }

    @Override
    public void updateViewColors() {
        // Adds no colouring of its own beyond the base class.
        super.updateViewColors();
    }
}
