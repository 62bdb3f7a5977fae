/*
 * Loads the terms of service HTML from the server into a WebView, and for an existing user
 * requires acceptance before the app can be used. The NEW_USER_KEY argument selects the mode. For
 * a new user the screen is read-only, so its button just goes back and no drawer is shown. For an
 * existing user, menu buttons are disabled and the heartbeat is stopped, back logs the user out,
 * and the button posts agreement before opening the start screen. The first request starts in
 * onViewCreated, the HTML arrives as a TermsOfUseResponse event, a reconnect retries if nothing
 * has loaded yet, and scroll changes enable pull-to-refresh only at the top.
 */
package com.torsalia.urbani.gui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.bus.TermsOfUseResponse;

import java.net.HttpURLConnection;

/**
 * Fragment to show terms of service from server
 */
public class TermOfServiceFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
                   ViewTreeObserver.OnScrollChangedListener, View.OnClickListener {

    /**
     * The argument is read directly in onCreateView, so the fragment must be created with an
     * arguments bundle.
     */
    public static final String NEW_USER_KEY = "NEW_USER_KEY";

    private WebView webView;

    private FrameLayout progressbar;

    private boolean newUser;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set once HTML has been received and cleared on a failed response. A connectivity event
     * triggers a reload only while it is false.
     */
    private boolean isAlreadyLoaded;

    private Profile profile;

    private View termsContainer;

    private String username;
    private String password;
    private String token;
    private Button acceptButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = realmHelper.getProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_term_of_service, container, false);

        webView = ViewUtils.find(rootView, R.id.web_view);

        progressbar = ViewUtils.find(rootView, R.id.progressbar);

        termsContainer = ViewUtils.find(rootView, R.id.termsContainer);

        webApi.subscribe(this);

        webView.getViewTreeObserver().addOnScrollChangedListener(this);

        newUser = getArguments().getBoolean(NEW_USER_KEY);

        // Credentials come from the stored profile when one exists. Otherwise string resources are
        // used and the token stays null.
        if(profile != null){
            username = profile.getUsername();
            password = profile.getPassword();
            token = profile.getSsoToken();
        }else {
            username = getString(R.string.username);
            password = getString(R.string.password);
        }

        // The terms container becomes visible only after the page finishes loading.
        // onRefreshContent hides it again before each new request.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                termsContainer.setVisibility(View.VISIBLE);
            }
        });

        ViewUtils.find(rootView, R.id.nav_toggle_menu).setVisibility(newUser ? View.GONE : View.VISIBLE);
        ViewUtils.find(rootView, R.id.nav_back_menu).setVisibility(newUser ? View.VISIBLE : View.INVISIBLE);
        acceptButton = ViewUtils.find(rootView, R.id.btnOk);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.appointments_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        acceptButton.setOnClickListener(this);

        setupActionBar(rootView);

        // Only existing users need to agree. Their menu buttons stay disabled until the agree
        // request succeeds, and the heartbeat is stopped here.
        if(newUser){
            acceptButton.setText(getString(R.string.terms_of_service_ok));
        }else {
            acceptButton.setText(getString(R.string.terms_agree_button));
            navigator.setMenuButtonsEnabled(false);
            Application.getInstance().stopHeartBeating();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener only while the observer is alive, since a dead observer
        // cannot be used.
        ViewTreeObserver observer = webView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnScrollChangedListener(this);
        }
        super.onDestroyView();
        webApi.unsubscribe(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs here, after onCreateView has set the views and credentials that
        // onRefreshContent uses.
        onRefreshContent();
    }

    @Override
    protected boolean needsDrawer() {
        return !newUser;
    }

    @Override
    public boolean onBackPressed() {
        if(!newUser){
            navigator.performLogout();
        }
        return newUser;
    }

    public void onEventMainThread(TermsOfUseResponse termsOfUseResponse) {
        showProgress(false);
        // A missing HTML body shows a generic error and leaves the accept button disabled, so the
        // terms cannot be accepted until a reload succeeds.
        if (termsOfUseResponse.html != null) {
            String mimeType = "text/html";
            String encoding = "utf-8";
            webView.loadDataWithBaseURL(null, termsOfUseResponse.html, mimeType,
                    encoding, null);
            isAlreadyLoaded = true;
            acceptButton.setEnabled(true);
        }else {
            navigator.showErrorNotification(null);
            isAlreadyLoaded = false;
        }
    }

    public void onEventMainThread(ConnectivityEvent connectivityEvent) {
        if (connectivityEvent.isConnected) {
            if(!isAlreadyLoaded){
                onRefresh();
            }
        }
    }


    @Override
    public void showProgress(boolean isVisible) {
        progressbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        onRefreshContent();
    }

    private void onRefreshContent(){
        // The swipe indicator is stopped immediately and the full-screen progress bar is shown
        // instead. The accept button stays disabled until HTML arrives.
        swipeRefreshLayout.setRefreshing(false);
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            termsContainer.setVisibility(View.GONE);
            showProgress(true);
            acceptButton.setEnabled(false);
            webApi.requestTermsOfUseText(username, password, preferences.getPartnerId());
        } else {
            navigator.showInetNotification();
        }
    }

    @Override
    public void onScrollChanged() {
        if (webView != null) {
            int scrollY = webView.getScrollY();
            // Pull-to-refresh works only while the page is scrolled to the top, so a downward
            // swipe inside scrolled content scrolls the page instead of reloading it.
            if (scrollY > 0) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    }

    @Override
    protected void goBack(){
        ViewUtils.hideKeyboard(activity);
        navigator.goBack();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        ImageView btnBackMenu = ViewUtils.find(getView(), R.id.nav_back_menu);
        ViewUtils.setButtonWhitePrimaryColor(btnBackMenu);
        ViewUtils.setButtonAccentColor(acceptButton, true);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnOk){
            if(newUser){
                navigator.goBack();
            }else {
                if (Application.hasInetConnection()) {
                    showProgress(true);
                    // Sends agreement as true. On HTTP 200 the menu buttons are re-enabled, the
                    // profile is marked as having agreed, and the start or saved screen is shown.
                    // Any other code shows the server error and keeps the user on this screen.
                    webApi.requestSetTermsOfUse(username, password,
                            preferences.getPartnerId(),
                            token, true, new BaseResponseHandler<String>(webApi.gson, String.class) {
                                @Override
                                public void onResponse(int responseCode, String data, ErrorResponse error,
                                        Throwable exception) {
                                    showProgress(false);
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        navigator.setMenuButtonsEnabled(true);
                                        realmHelper.updateAgreeTermOfService(profile, true);
                                        navigator.showStartOrSavedFragment(false);
                                    } else {
                                        navigator.showErrorNotification(error);
                                    }
                                }
                            });
                } else {
                    navigator.showInetNotification();
                }
            }
        }
    }
}
