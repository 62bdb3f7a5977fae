/*
 * Shows a searchable list of pharmacies passed in through the fragment arguments and records the
 * chosen one on the current visit. onCreate loads the visit from realmHelper, and onCreateView
 * wires the RecyclerView, adapter and search field. Each edit in the search field is fed to the
 * adapter's filter. Selecting a pharmacy writes it to the visit and navigates to the visit
 * summary, while the back action picks between going back and the pharmacy search from the visit's
 * form type. The visit field is shared by these callbacks and is cleared in onDestroy.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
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
import com.torsalia.urbani.adapter.PharmaciesListAdapter;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.json.PharmacyData;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;

public final class PharmacyListFragment extends BaseFragment implements TextWatcher,
        PharmaciesListAdapter.OnPharmacyActionListener {

    public static final String EXTRA_ARRAY = "EXTRA_ARRAY";

    private Visit visit;

    /**
     * Built when the fragment is constructed, so a recreated view is given this same adapter along
     * with whatever list and filter it already holds.
     */
    private final PharmaciesListAdapter pharmacyAdapter = new PharmaciesListAdapter(Application.getContext());

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.visit  = realmHelper.getVisit();
        this.setHasOptionsMenu(true);
    }

    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_pharmacy_list, container, false);
        final EditText editView = (EditText) ViewUtils.find(rootView, R.id.search_filter);
        final RecyclerView pharmaciesList = (RecyclerView) rootView.findViewById(R.id.pharmaciesList);

        pharmaciesList.setNestedScrollingEnabled(false);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        pharmaciesList.setLayoutManager(linearLayoutManager);
        pharmaciesList.addItemDecoration(new DividerItemDecoration(
                ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));

        ViewUtils.hideKeyboard(getActivity());
        pharmacyAdapter.setOnPharmacySelectListener(this);
        // Marks the visit's service line as selected; when a pharmacy list arrives in the
        // arguments, this is replaced below by the visit's pharmacy id.
        pharmacyAdapter.setSelectedItem(visit.getServiceLine());

        pharmaciesList.setAdapter(pharmacyAdapter);

        editView.addTextChangedListener(this);
        setupActionBar(rootView);

        Bundle args = getArguments();
        // With no arguments or no EXTRA_ARRAY list, the adapter gets no new list and no pharmacy
        // id selection.
        if (args != null) {
            final ArrayList<PharmacyData> pharmacyList = args.getParcelableArrayList(EXTRA_ARRAY);
            if (pharmacyList != null) {
                pharmacyAdapter.setSelectedItem(visit.getPharmacyId());
                pharmacyAdapter.setPharmacyList(pharmacyList);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // goBack and onPharmacySelected dereference visit, so they must not run after this point.
        visit = null;
        super.onDestroy();
    }

    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count,
                                  final int after) {
        // Ignore
    }

    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
        // Ignore
    }

    public void afterTextChanged(final Editable editable) {
        // The whole current text is sent on every edit, so clearing the field filters with an
        // empty string.
        pharmacyAdapter.getFilter().filter(editable.toString());
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    protected void goBack() {
        // The visit's form type is compared against the literal "No Documentation", and the result
        // tells the navigator which route to take back.
        final boolean noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");
        ViewUtils.hideKeyboard(activity);
        navigator.goBackOrToPharmacySearch(noDocumentation, true);
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        // Looks the field up again through getView(), so this must run only while the fragment's
        // view exists; getView() is null before onCreateView returns.
        EditText editView = (EditText) ViewUtils.find(getView(), R.id.search_filter);
        new EditTextBehaviour(editView, R.drawable.cross, R.drawable.ic_search_grey);
    }

    @Override
    public void onPharmacySelected(PharmacyData pharmacyData) {
        ViewUtils.hideKeyboard(activity);
        // The pharmacy is persisted on the visit first, then this screen is popped and the visit
        // summary opened, both using the visit loaded in onCreate.
        realmHelper.updateVisitPharmacy(visit, pharmacyData);
        navigator.popStackImmediate().gotoVisitSummary(true);
    }
}
