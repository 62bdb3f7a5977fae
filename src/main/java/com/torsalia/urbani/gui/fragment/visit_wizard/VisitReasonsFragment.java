/*
 * Lets the user pick the visit's reason or chief complaint from a filterable list and stores the
 * choice on the visit. onCreate loads the visit and feeds the complaints from the arguments into
 * the adapter. onCreateView titles the screen by form type, preselects the current choice and
 * links the search field to the adapter's filter. Picking an entry writes the reason and code to
 * the store and goes back.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.VisitReasonsListAdapter;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.json.ChiefComplaintModel;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.ArrayList;

public final class VisitReasonsFragment extends BaseFragment implements TextWatcher, VisitReasonsListAdapter.OnReasonActionListener {

    public static final String COMPLAINTS_LIST_EXTRA = "COMPLAINTS_LIST_EXTRA";

    /**
     * Built with the application context when the fragment is constructed, so onCreate can give it
     * data before any view exists.
     */
    private final VisitReasonsListAdapter reasonListAdapter = new VisitReasonsListAdapter(Application.getContext());

    private Visit visit;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and onReasonSelected both read this visit; onDestroy clears the reference.
        visit = realmHelper.getVisit();
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        if (args != null) {
            // The adapter gets the complaint list together with the Blackwell flag; without
            // arguments it gets no data.
            ArrayList<ChiefComplaintModel> complaints = args.getParcelableArrayList(COMPLAINTS_LIST_EXTRA);
            reasonListAdapter.setData(complaints, isBlackwell());
        }
    }

    @Override
    public void onDestroy() {
        visit = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.fragment_visit_reasons, container, false);

        final TextView toolbarTitle = (TextView) ViewUtils.find(v, R.id.toolbar_title);
        final TextView pageTitle = (TextView) ViewUtils.find(v, R.id.page_title);
        // Urgent care visits use the chief complaint title, and all other form types use the
        // reason-for-visit title, on both the toolbar and the page.
        boolean isUrgentCare = StringUtils.visitIsUrgentCare(visit.getFormType(), "Urgent Care");

        final int titleId = isUrgentCare ? R.string.chief_complaint : R.string.reason_visit;
        toolbarTitle.setText(titleId);
        pageTitle.setText(titleId);
        ViewUtils.hideKeyboard(getActivity());

        final RecyclerView reasonList = (RecyclerView) v.findViewById(R.id.reasonList);
        reasonList.setNestedScrollingEnabled(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        reasonList.setLayoutManager(linearLayoutManager);
        reasonList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));
        reasonListAdapter.setOnReasonSelectListener(this);
        reasonList.setAdapter(reasonListAdapter);
        final String selectedItem;
        // An "other" selection is stored with an empty reason, so preselection maps the "other"
        // code back to the "other" label; any other code shows the stored reason name.
        if (TextUtils.equals(visit.getChiefComplaintCode(), getString(R.string.other_code))) {
            selectedItem = getString(R.string.other);
        } else {
            selectedItem = visit.getReason();
        }
        reasonListAdapter.setSelectedItem(selectedItem);

        final EditText filter = (EditText) v.findViewById(R.id.search_filter);
        filter.addTextChangedListener(this);
        setupActionBar(v);

        return v;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Each edit reruns the adapter's filter with the field's full text.
        reasonListAdapter.getFilter().filter(s.toString());
    }

    @Override
    protected void goBack() {
        ViewUtils.hideKeyboard(activity);
        navigator.goBack();
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        final EditText filter = (EditText) ViewUtils.find(getView(), R.id.search_filter);
        // Adds the clear and search icons to the filter field; getView() must already return the
        // inflated layout.
        new EditTextBehaviour(filter, R.drawable.cross, R.drawable.ic_search_grey);

    }

    @Override
    public void onReasonSelected(final ChiefComplaintModel reason) {
        // For the "other" code the reason is stored empty, matching the preselection in
        // onCreateView. The code itself is stored in every case, and the screen then closes.
        if (TextUtils.equals(reason.getCode(), getString(R.string.other_code))) {
            realmHelper.updateVisitReason(visit, "");
        } else {
            realmHelper.updateVisitReason(visit, reason.getName());
        }
        realmHelper.updateVisitChiefComplaintCode(visit, reason.getCode());

        goBack();
    }

}
