/*
 * Loads the list of partners the user can pick from, shows it, and stores the chosen partner
 * before moving to login. Each load sends two list requests. The replies add activated partners
 * into mPartnersList, and only the second reply decides whether to show the list, an error view, a
 * notification, or the activation screen. A partner URL passed in at creation, or later through
 * trySelectPartner, is selected automatically once the list arrives. isAlreadyReceived, wasError,
 * errorCount and mPartnersList are shared state that onRefreshContent resets before each pair of
 * requests.
 */
package com.torsalia.urbani.gui.fragment;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.PartnersAdapter;
import com.torsalia.urbani.bus.StartWithUrlSchemeEvent;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.Partners;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.PartnersListResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PartnersFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, PartnersAdapter.OnPartnerSelectListener, View.OnClickListener {

    private static final int PARTNER_REQUEST = 2;
    private String partnerUrl;

    public static PartnersFragment create(String partnerUrl) {

        PartnersFragment fragment = new PartnersFragment();

        // Arguments are attached only for a non-empty URL, so getArguments is null in onCreate
        // when no partner URL is wanted.
        if(!TextUtils.isEmpty(partnerUrl)) {
            Bundle args = new Bundle();
            args.putString(PREFERRED_PARTNER_URL, partnerUrl);
            fragment.setArguments(args);
        }

        return fragment;
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button submitButton;
    private PartnersAdapter partnersAdapter;
    private String preferredPartnerUrl;
    /**
     * Holds the error of the most recent failed reply in the current load. If both replies fail,
     * the second error replaces the first.
     */
    private ErrorResponse wasError;
    /**
     * Number of failed replies in the current load, from 0 to 2. A value of 2 means neither
     * request succeeded.
     */
    private int errorCount;
    private static final String PREFERRED_PARTNER_URL = "PREFERRED_PARTNER_URL";
    /**
     * False until the first reply of a load has been handled. The second reply sees true and
     * triggers the display logic.
     */
    private boolean isAlreadyReceived;
    private ProgressBar progressBar;
    /**
     * Collects the activated partners from both replies of one load. It is cleared before each new
     * pair of requests.
     */
    private List<Partner> mPartnersList = new ArrayList<>();
    private View partnersLoadingError;
    private View partnersListContainer;
    private TextViewWithFont errorTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        partnersAdapter = new PartnersAdapter(imageLoader);
        Bundle args = this.getArguments();

        if (args != null) {
            preferredPartnerUrl = args.getString(PREFERRED_PARTNER_URL);
            // Stores the preferred URL in preferences so that onCreateView picks it up through
            // getPartnerUrlSc.
            preferences.setPartnerUrlSc(preferredPartnerUrl);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        partnerUrl = preferences.getPartnerUrlSc();
        // Clears the stored URL right after reading it, so it is used once. A later view creation
        // starts without an automatic selection.
        preferences.setPartnerUrlSc("");

        webApi.subscribe(this);
        partnersAdapter.setOnPartnerSelectListener(this);


        View rootView = inflater.inflate(R.layout.fragment_partners, container, false);

        partnersListContainer = rootView.findViewById(R.id.scroller);
        partnersLoadingError = rootView.findViewById(R.id.partners_loading_error);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_circles);
        rootView.findViewById(R.id.partners_retry_button).setOnClickListener(this);
        errorTextView = (TextViewWithFont) rootView.findViewById(R.id.error_message_text);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.partners_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Shows the swipe spinner at first, but showProgress turns it off again when loading
        // starts and shows the global progress instead.
        swipeRefreshLayout.setRefreshing(true);
        submitButton = (Button) ViewUtils.find(rootView, R.id.activation_code_btn);
        submitButton.setPaintFlags(submitButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        submitButton.setOnClickListener(this);

        RecyclerView partnersList = (RecyclerView) rootView.findViewById(R.id.partners_list);
        partnersList.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(container.getContext());
        partnersList.setLayoutManager(llm);
        partnersList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));
        partnersList.setAdapter(partnersAdapter);

        return rootView;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topBarView = ViewUtils.find(view, R.id.topBarView);
        if (null != topBarView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
            // On KitKat and newer, the top bar is made taller by the status-bar height and its top
            // padding grows by the same amount, so its content sits below the status bar.
            layoutParams.height += getStatusBarHeight();
            topBarView.setLayoutParams(layoutParams);
            topBarView.setPadding(topBarView.getPaddingLeft(),
                    topBarView.getPaddingTop() + getStatusBarHeight(),
                    topBarView.getPaddingRight(),
                    topBarView.getPaddingBottom());
        }

        // Starts the first load as soon as the view exists. No user action is needed.
        onRefreshContent();
    }

    @Override
    public void onDestroyView() {
        partnersAdapter.setOnPartnerSelectListener(null);
        webApi.unsubscribe(this);
        submitButton.setOnClickListener(null);
        // Passes true as the second argument to mark that the progress is being hidden during view
        // teardown.
        showProgress(false, true);

        super.onDestroyView();
    }

    public void onEventMainThread(PartnersListResponse receivedList) {
        Logger.e("onEventMainThread length = " + Arrays.toString(receivedList.data));
        if ("debug".equals("preprod")) {
            isAlreadyReceived = true;
        }

        // Two list requests are sent; the list is shown once both have answered.
        if (isAlreadyReceived) {
            showProgress(false);
        }
        // Every reply is merged, including the first, so the second reply sees the partners from
        // both requests.
        addActivatedPartners(receivedList);

        if (isAlreadyReceived) {
            // Any activated partner from either reply is enough to show the list. For example, if
            // one reply has 3 partners and the other fails, the list shows 3 partners and the
            // error is shown as a notification.
            if (mPartnersList.size() > 0) {
                partnersAdapter.setData(mPartnersList);
                if (!TextUtils.isEmpty(partnerUrl)) {
                    Partner selectedPartner = partnersAdapter.getPartnerByUrl(partnerUrl);
                    // Cleared before selecting, so the automatic selection runs once and later
                    // loads do not repeat it.
                    partnerUrl = null;
                    if (selectedPartner != null) {
                        onPartnerSelected(selectedPartner);
                    } else {
                        navigator.showNotification(getString(R.string.unknown_partner));
                    }
                }
                partnersListContainer.setVisibility(View.VISIBLE);
                partnersLoadingError.setVisibility(View.GONE);
                if (wasError != null) {
                    navigator.showErrorNotification(wasError);
                }
            } else if (wasError != null) {
                // Both requests failed, so the full error view with its retry button replaces the
                // list. With only one failure and no partners, a notification is shown instead.
                if (errorCount == 2) {
                    partnersListContainer.setVisibility(View.GONE);
                    partnersLoadingError.setVisibility(View.VISIBLE);
                } else {
                    navigator.showErrorNotification(wasError);
                }
            } else {
                // Both requests succeeded but no activated partner was found, so the user is sent
                // to activation.
                navigator.gotoActivation(false);
            }
        }

        // Set last, so the first reply of a load only collects data and the second reply finds the
        // flag already true.
        isAlreadyReceived = true;
    }

    private void addActivatedPartners(PartnersListResponse receivedList) {

        Partner[] added = receivedList.data;

        // A reply counts as success only for HTTP 200 with non-null data. A 200 reply without data
        // is counted as an error.
        if (receivedList.statusCode == HttpURLConnection.HTTP_OK && added != null) {
            Partners storedPartners = new Partners(preferences.getPartners());
            // Keeps only the partners that removeNoActivated keeps, based on the partners already
            // stored in preferences.
            added = storedPartners.removeNoActivated(added);
            if (added.length > 0) {
                Collections.addAll(mPartnersList, added);
            }
        } else {
            // Failures are counted instead of shown here, because the decision waits for the
            // second reply.
            wasError = receivedList.errorResponse;
            errorCount++;
        }

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        onRefreshContent();
    }

    private void onRefreshContent() {
        if (Application.hasInetConnection()) {
            Logger.d("onRefreshContent");
            navigator.removeNotification();
            String username = null;
            String password = null;
            Profile profile = realmHelper.getProfile();
            if (null != profile) {
                username = profile.getUsername();
                password = profile.getPassword();
            }
            showProgress(true);
            // Resets all state shared by the two replies before sending, so results from an
            // earlier load cannot mix with the new pair.
            isAlreadyReceived = false;
            wasError = null;
            errorCount = 0;
            mPartnersList.clear();
            // Username and password stay null when there is no stored profile. The request is
            // still sent with null credentials.
            webApi.requestPartnersList(username, password, null);
            if (!"debug".equals("preprod")) {
                // Second request of the pair, identical except that its third argument is "5000".
                // Both replies go to onEventMainThread.
                webApi.requestPartnersList(username, password, String.valueOf(5000));
            }
        } else {
            // Without a connection, no request is sent. The error view with its retry button is
            // shown together with the connection notification.
            showProgress(false);
            partnersListContainer.setVisibility(View.GONE);
            partnersLoadingError.setVisibility(View.VISIBLE);
            navigator.showInetNotification();
        }
    }

    @Override
    public void onPartnerSelected(Partner selectedPartner) {
        preferences.setPartnerId(selectedPartner.getId());
        preferences.setPartnerName(selectedPartner.getName());
        preferences.setPartnerUrl(selectedPartner.getAppUrl());
        preferences.setPartnerLogoUrl(selectedPartner.getIconUrl());
        preferences.setPartnerBannerUrl(selectedPartner.getImageBannerUrl());
        preferences.savePartnerConfig(selectedPartner.getPartnerConfig());
        preferences.setPartnerConfigHash(selectedPartner.getConfigHash());
        // Every partner detail is written to preferences before saveCurrentPartner and the move to
        // login, so these values are in place for the next screen.
        preferences.saveCurrentPartner();
        navigator.gotoLogin(false);

        StartWithUrlSchemeEvent event = eventBus.getStickyEvent(StartWithUrlSchemeEvent.class);
        // A pending sticky URL-scheme start event is dropped only when it names a different
        // partner id, so it survives when it matches the partner just chosen.
        if (event != null && event.urlScheme != null && !TextUtils.equals(event.getPartnerId(activity), selectedPartner.getId())) {
            eventBus.removeStickyEvent(StartWithUrlSchemeEvent.class);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activation_code_btn:
                navigator.gotoActivation(true);
                break;
            case R.id.partners_retry_button:
                onRefresh();
                break;
        }
    }

    @Override
    public void showProgress(boolean show) {
        showProgress(show, false);
    }

    private void showProgress(boolean show, boolean isFromDestroy) {
        if (navigator != null) {
            navigator.disableCallBanner(show);
        }
        // Always stops the swipe spinner, because the global progress indicator alone shows
        // loading. The call banner is disabled only while progress is shown, and only when a
        // navigator exists.
        swipeRefreshLayout.setRefreshing(false);
        showGlobalProgress(show, isFromDestroy);

    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    public void trySelectPartner(String partnerUrl) {
        // Looks only in the partners already given to the adapter, so before the first load has
        // finished this returns null.
        Partner selectedPartner = partnersAdapter.getPartnerByUrl(partnerUrl);
        if (selectedPartner != null) {
            onPartnerSelected(selectedPartner);
        } else {
            // Stores the URL and starts a new load. Once both replies arrive, the display logic
            // selects the partner or shows the unknown-partner notification.
            this.partnerUrl = partnerUrl;
            onRefreshContent();
        }
    }
}
