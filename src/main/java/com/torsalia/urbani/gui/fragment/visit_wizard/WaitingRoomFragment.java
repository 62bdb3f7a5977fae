/*
 * Shows the stored visit's waiting room as a two-page ViewPager. Page one holds status, call state
 * and optional web content with pull-to-refresh; page two holds visit details, attached files and
 * a cancel button. The profile and visit are loaded from realmHelper in onCreate, and the adapter
 * builds pages lazily and rebuilds both after a refreshed visit is saved. Server replies and app
 * events reach the onEventMainThread handlers between webApi.subscribe in onCreateView and
 * unsubscribe in onDestroyView. File taps pass a storage permission check before a DownloadTask
 * opens or fetches the file; a forbidden link starts a visit reload whose reply rebuilds the file
 * list and re-downloads the matching file.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.CancelEvent;
import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.UpdateForbiddenLink;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.LockableScrollView;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.tasks.DownloadTask;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.LocaleHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.GetVisitResponse;
import com.torsalia.urbani.web.bus.SetVisitResponse;
import com.hbb20.CountryCodePicker;
import com.viewpagerindicator.CirclePageIndicator;

import io.realm.RealmList;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Responsible for Waiting room flow.
 */
public final class WaitingRoomFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, FragmentCompat.OnRequestPermissionsResultCallback {
    /**
     * Argument key read in onCreate; when true, switchCallState shows the waiting panel instead of
     * patient info, as long as the consult has not started.
     */
    public static final String VISIT_JUST_CREATED = "VISIT_JUST_CREATED";

    /**
     * Page-one views, assigned in initWaitingPage1 and read by updateVisitInfoPage1, showWaitPage
     * and switchCallState.
     */
    private View infoPatientWaiting;
    private View infoPatient;
    private View topNotifyProgress;
    private TextView visitStatus;
    private TextView waitingForCall;
    /**
     * Found in the root layout rather than in a page, so it stays valid while the pager destroys
     * and rebuilds pages.
     */
    private TextView toolbarTitle;
    private ImageView iconVisitCall;
    private ImageView iconVisitCall2;
    /**
     * Set in initWaitingPage1 and nulled in disposeWaitingPage1, so it is only usable while page
     * one exists.
     */
    private SwipeRefreshLayout refresher;
    /**
     * Loaded in onCreate and nulled in onDestroy; visit is replaced with the freshly stored object
     * after a refresh or a forbidden-link reload.
     */
    private Profile profile;
    private Visit visit;
    /**
     * Page-two view, null while page two is not instantiated; the UpdateLocationVisibilityEvent
     * handler checks for that.
     */
    private View visitLocationSection;
    private View statusContainer;

    /**
     * Page-two scroll view, null after disposeWaitingPage2; onPageSelected checks it before use.
     */
    private LockableScrollView scroller;
    /**
     * Holds one row per visit file, filled by addFileView and emptied before every rebuild.
     */
    private LinearLayout filesContainer;

    private boolean isJustCreated;

    /**
     * Saved in onCreateView so addFileView can inflate file rows later, including from event
     * handlers.
     */
    private LayoutInflater layoutInflater;
    /**
     * Disabled while a remove request is in flight and re-enabled only when SetVisitResponse
     * reports a failure.
     */
    private Button cancelButton;
    /**
     * At most one task is kept; downloadFile cancels an unfinished task for a different file, and
     * onDestroyView cancels an unfinished one.
     */
    private DownloadTask downloadTask;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to tell this
     * fragment's storage request apart from others.
     */
    private static final int STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE = 3004;
    /**
     * Set when a file link was reported forbidden and a visit reload was started; read by
     * addFileView and the GetVisitResponse handler, then cleared.
     */
    private RealmFileEntry forbiddenFile;

    public WaitingRoomFragment() {
    }

    // WebView related
    private class WebViewInterface {
        /**
         * The annotation makes this method callable from JavaScript on API 17 and later.
         */
        @JavascriptInterface
        public void onError(final String error) {
            Logger.d("WebView error = %s", error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page builders read visit without null checks, so a stored visit must exist when this
        // fragment is created.
        profile = realmHelper.getProfile();
        visit = realmHelper.getVisit();

        // Needed so onOptionsItemSelected receives the home item that opens the side bar.
        setHasOptionsMenu(true);

        // With no arguments, isJustCreated keeps its default of false.
        Bundle args = getArguments();
        if (args != null) {
            isJustCreated = args.getBoolean(VISIT_JUST_CREATED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        // Registers the onEventMainThread handlers; it is paired with unsubscribe in onDestroyView
        // so events stop before the views go.
        webApi.subscribe(this);

        View v = inflater.inflate(R.layout.fragment_waiting_room, container, false);

        toolbarTitle = ViewUtils.find(v, R.id.toolbar_title);

        final ViewPager viewPager = ViewUtils.find(v, R.id.viewPager);

        // The adapter always has two pages: position 0 is the status page and every other position
        // is the details page.
        pagerAdapter = new PagerAdapter() {

            // Built from the root view so the pages use the same context and inflater as the
            // fragment layout.
            private Context context = v.getContext();
            private LayoutInflater inflater = LayoutInflater.from(context);

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {

                int resId;
                if (position == 0) {
                    resId = R.layout.fragment_waiting_room_page1;
                } else {
                    resId = R.layout.fragment_waiting_room_page2;
                }

                ViewGroup layout = (ViewGroup) inflater.inflate(resId, null);
                // Applies the profile's preferred language to the context before the page's texts
                // are filled in by the init method below.
                LocaleHelper.setLocale(context, profile.getPreferedLanguageCode());

                if (position == 0) {
                    initWaitingPage1(layout);
                } else {
                    initWaitingPage2(layout);
                }

                // The view is both added and returned because isViewFromObject compares the two by
                // identity.
                collection.addView(layout);
                return layout;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                // Disposing before removal drops the listeners and field references of the old
                // page, so a rebuilt page starts clean.
                if (position == 0) {
                    disposeWaitingPage1();
                } else {
                    disposeWaitingPage2();
                }

                collection.removeView((View) view);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            // POSITION_NONE makes notifyDataSetChanged destroy and re-create both pages, so they
            // re-read the visit saved by updateVisit.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };

        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator pageIndicator = ViewUtils.find(v, R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);
        // The listener is set on the indicator because the indicator is now the pager's listener
        // after setViewPager.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // On moving to page two, the current scroll offset is replayed to the scroll
                // listener as both old and new values, so it reacts to the position without a real
                // scroll.
                if (position > 0 && scroller != null) {
                    LockableScrollView.ScrollViewListener listener = scroller.getScrollViewListener();
                    if (listener != null) {
                        listener.onScrollChanged(scroller, scroller.getScrollX(), scroller.getScrollY(),
                            scroller.getScrollX(), scroller.getScrollY());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        setupActionBar(v);

        return v;
    }

    /**
     * After this, visitLocationSection and scroller are null, which makes the location event
     * handler and onPageSelected skip page-two work.
     */
    private void disposeWaitingPage2() {
        scroller.setScrollViewListener(null);
        visitLocationSection = null;
        scroller = null;
    }

    private void initWaitingPage2(ViewGroup v) {
        scroller = ViewUtils.find(v, R.id.scroller2);

        TextView doctorsSpecTitle = ViewUtils.find(v, R.id.doctors_spec_title);
        TextView doctorsSpec = ViewUtils.find(v, R.id.doctors_spec);
        TextView cellPhone = ViewUtils.find(v, R.id.cell_phone);
        CountryCodePicker phoneNumberPicker = (CountryCodePicker) v.findViewById(R.id.ccpCellPhone);
        TextView reason = ViewUtils.find(v, R.id.reason);
        LinearLayout commentsSection = ViewUtils.find(v, R.id.comments_section);
        View reasonSection = ViewUtils.find(v, R.id.reason_section);
        View phoneSection = ViewUtils.find(v, R.id.phone_section);
        View filesSection = ViewUtils.find(v, R.id.files_section);
        TextView comments = ViewUtils.find(v, R.id.comments);
        LinearLayout pharmacySection = ViewUtils.find(v, R.id.pharmacy_section);
        TextView pharmacy = ViewUtils.find(v, R.id.pharmacy);
        TextView pharmacyAddress = ViewUtils.find(v, R.id.pharmacy_address);

        visitLocationSection = ViewUtils.find(v, R.id.visitLocationSection);
        filesContainer = ViewUtils.find(v, R.id.filesContainer);

        // The location is hidden by the preference or when either part is missing; a country with
        // an empty state also hides it.
        if (preferences.isLocationHidden() || (TextUtils.isEmpty(visit.getCountry()) || TextUtils.isEmpty(visit.getState()))) {
            visitLocationSection.setVisibility(View.GONE);
        } else {
            TextView visitLocation = ViewUtils.find(v, R.id.visit_location);

            visitLocation.setText(visit.getCountry() + ", " + visit.getState());
        }

        String welcomeString = preferences.getVisitWelcomeString(getString(R.string.wr_doctor_specialization));

        doctorsSpecTitle.setText(welcomeString);
        doctorsSpec.setText(visit.getServiceLine());

        // The reason is hidden for visits whose form type StringUtils matches against "No
        // Documentation", or when no reason was entered.
        boolean noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");
        String visitReason = visit.getReason();

        if (noDocumentation || TextUtils.isEmpty(visitReason)) {
            reasonSection.setVisibility(View.GONE);
        } else {
            reason.setText(visitReason);
        }

        String callBackPhone = visit.getCallBackPhone();
        if (TextUtils.isEmpty(callBackPhone)) {
            phoneSection.setVisibility(View.GONE);
        } else {
            // The text field is registered before setFullNumber so the picker has a field to write
            // the number into.
            phoneNumberPicker.registerCarrierNumberEditText(cellPhone);
            phoneNumberPicker.setFullNumber(callBackPhone);
        }

        String visitComments = visit.getComments();
        if (TextUtils.isEmpty(visitComments)) {
            commentsSection.setVisibility(View.GONE);
        } else {
            commentsSection.setVisibility(View.VISIBLE);
            comments.setText(visitComments);
        }

        String visitPharmacy = visit.getPharmacy();
        if (TextUtils.isEmpty(visitPharmacy)) {
            pharmacySection.setVisibility(View.GONE);
        } else {
            pharmacySection.setVisibility(View.VISIBLE);
            pharmacy.setText(visitPharmacy);

            // The address line is only considered inside a visible pharmacy section and is hidden
            // by itself when the address is empty.
            String visitPharmacyAddress = StringUtils.getPharmacyAddress(visit);
            if (TextUtils.isEmpty(visitPharmacyAddress)) {
                pharmacyAddress.setVisibility(View.GONE);
            } else {
                pharmacyAddress.setVisibility(View.VISIBLE);
                pharmacyAddress.setText(visitPharmacyAddress);
            }
        }

        LinearLayout couponSection = ViewUtils.find(v, R.id.coupon_section);
        String couponCode = visit.getCouponCode();
        if (TextUtils.isEmpty(couponCode)) {
            couponSection.setVisibility(View.GONE);
        } else {
            TextViewWithFont coupon = ViewUtils.find(v, R.id.coupon);

            coupon.setText(couponCode);
            couponSection.setVisibility(View.VISIBLE);
        }

        View vPaymentSection = ViewUtils.find(v, R.id.vPaymentSection);
        // Only a positive co-pay shows the payment section; zero hides it.
        if (visit.getCoPayAmount() > 0) {
            TextViewWithFont amount = ViewUtils.find(v, R.id.amount);
            amount.setText(StringUtils.moneyString(visit.getCoPayAmount()));
            vPaymentSection.setVisibility(View.VISIBLE);
        } else {
            vPaymentSection.setVisibility(View.GONE);
        }

        cancelButton = ViewUtils.find(v, R.id.cancel_btn);
        View cancelBtnContainer = ViewUtils.find(v, R.id.cancel_btn_container);
        cancelButton.setOnClickListener(this);
        ViewUtils.setPrimaryColor(cancelButton);

        String status = visit.getStatus();
        // Cancelling is offered only while the status is ConsultRequested in any letter case and
        // no assigner name is set; once someone is assigned, the button container is hidden.
        if ("ConsultRequested".equalsIgnoreCase(status) && TextUtils.isEmpty(visit.getAssignerName())) {
            cancelBtnContainer.setVisibility(View.VISIBLE);
        } else {
            cancelBtnContainer.setVisibility(View.GONE);
        }

        // Cleared first because the page is rebuilt on every notifyDataSetChanged, and addFileView
        // hides the top divider only while the container is empty.
        filesContainer.removeAllViews();

        RealmList<RealmFileEntry> files = visit.getFiles();
        if (files == null || files.isEmpty()) { // if has no files then hide header & section
            filesSection.setVisibility(View.GONE);
        } else {
            for (RealmFileEntry realmFileEntry : files) {
                addFileView(realmFileEntry);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing first stops handlers from touching views that are about to be destroyed.
        webApi.unsubscribe(this);
        showProgress(false);

        // An unfinished download is stopped and its progress hidden, because its progress view
        // belongs to this fragment's layout.
        if (downloadTask != null && !downloadTask.isDownloadFinished()) {
            downloadTask.hideProgress();
            downloadTask.cancel(true);
            downloadTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops the Realm objects loaded in onCreate.
        profile = null;
        visit = null;

        super.onDestroy();
    }

    private void disposeWaitingPage1() {
        refresher.setOnRefreshListener(null);
        refresher = null;
    }

    private void initWaitingPage1(ViewGroup v) {
        statusContainer = ViewUtils.find(v, R.id.statusContainer);
        infoPatientWaiting = ViewUtils.find(v, R.id.infoPatientWaiting);
        infoPatient = ViewUtils.find(v, R.id.infoPatient);
        topNotifyProgress = ViewUtils.find(v, R.id.top_notify_progress);
        visitStatus = ViewUtils.find(v, R.id.txtVisitStatus);
        waitingForCall = ViewUtils.find(v, R.id.txtWaitingForCall);
        iconVisitCall = ViewUtils.find(v, R.id.iconVisitCall);
        iconVisitCall2 = ViewUtils.find(v, R.id.iconVisitCall2);

        View webViewContainer = ViewUtils.find(v, R.id.webViewContainer);

        // Guards against a missing visit here, unlike the page-two builder.
        String customContent = visit != null ? visit.getCustomContent() : null;
        String customUrl = visit != null ? visit.getCustomUrl() : null;

        // A custom URL takes priority over custom HTML content; when both are empty the whole web
        // container is hidden.
        if (!TextUtils.isEmpty(customUrl)) {
            WebView webView = ViewUtils.find(v, R.id.webView);

            webView.getSettings().setJavaScriptEnabled(true);

            webView.addJavascriptInterface(new WebViewInterface(), "AndroidErrorReporter");
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.i("Processing webview url click...");
                    view.loadUrl(url);

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Logger.i("Finished loading URL: " + url);
                }
            });

            webView.loadUrl(customUrl);
        } else if (!TextUtils.isEmpty(customContent)) {
            WebView webView = ViewUtils.find(v, R.id.webView);
            String mime = "text/html";
            String encoding = "utf-8";

            // The content is rendered as UTF-8 HTML with no base URL and no history URL.
            webView.loadDataWithBaseURL(null, customContent, mime, encoding, null);
        } else {
            webViewContainer.setVisibility(View.GONE);
        }

        refresher = ViewUtils.find(v, R.id.refresher);
        // Pull-to-refresh calls this fragment's onRefresh.
        refresher.setOnRefreshListener(this);

        // Runs after all page-one views are found, because it writes into them.
        updateVisitInfoPage1();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The home button opens the side bar rather than navigating up.
        if (itemId == android.R.id.home) {
            navigator.openSideBar();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    /**
     * For ConsultRequested, the progress banner is shown only with a positive co-pay (25.0 shows
     * it, 0 hides it); for ConsultStarted it is always hidden. Other statuses leave the texts as
     * they are before the call state is applied.
     */
    private void updateVisitInfoPage1() {
        String status = visit.getStatus();

        if (status.equalsIgnoreCase("ConsultRequested")) {
            if (visit.getCoPayAmount() > 0.0f) {
                topNotifyProgress.setVisibility(View.VISIBLE);
            } else {
                topNotifyProgress.setVisibility(View.GONE);
            }

            visitStatus.setText(R.string.waiting_room_title);
            toolbarTitle.setText(R.string.waiting_room_title);
        } else if (status.equalsIgnoreCase("ConsultStarted")) {
            topNotifyProgress.setVisibility(View.GONE);
            visitStatus.setText(R.string.wr_in_progress);
            toolbarTitle.setText(R.string.wr_in_progress);
        }

        switchCallState(navigator.isCallBannerShown());
    }

    /**
     * True shows the waiting panel and hides patient info and the status container; false does the
     * reverse.
     */
    private void showWaitPage(boolean isShown) {
        infoPatientWaiting.setVisibility(isShown ? View.VISIBLE : View.GONE);
        infoPatient.setVisibility(isShown ? View.GONE : View.VISIBLE);
        statusContainer.setVisibility(isShown ? View.GONE : View.VISIBLE);
    }

    /**
     * With the banner shown, both icons become the phone and the text reports a missed call.
     * Otherwise the watch icons are used, and the text names the assigner once the consult has
     * started or an assigner is set. For example, a just-created ConsultRequested visit shows the
     * waiting panel, while ConsultStarted shows patient info.
     */
    private void switchCallState(boolean isCallBannerShown) {
        if (isCallBannerShown) {
            iconVisitCall.setImageResource(R.drawable.ic_waiting_room_phone);
            iconVisitCall2.setImageResource(R.drawable.ic_waiting_room_phone);
            waitingForCall.setText(R.string.wr_missed_call);
            showWaitPage(false);
        } else {
            iconVisitCall.setImageResource(R.drawable.ic_waiting_room_watch);
            iconVisitCall2.setImageResource(R.drawable.ic_waiting_room_watch);
            String status = visit.getStatus();

            if (TextUtils.equals("ConsultStarted", status) || !TextUtils.isEmpty(visit.getAssignerName())) {
                waitingForCall.setText(getString(R.string.wr_reviewing, visit.getAssignerName()));
            } else {
                waitingForCall.setText(getString(R.string.waiting_contact));
            }

            showWaitPage(isJustCreated && !TextUtils.equals("ConsultStarted", status));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.cancel_btn) {
            // The dialog only asks; the remove request itself is sent by performCancelVisit.
            navigator.showCancelVisitDialog();
        }
    }

    /**
     * A null event is treated like NOSESSION, meaning no active call banner.
     */
    public void onEventMainThread(CallBannerEvent e) {
        if (e != null && e.callSession != CallBannerEvent.CallSession.NOSESSION) {
            switchCallState(true);
        } else {
            switchCallState(false);
        }
    }

    /**
     * Regaining a connection refreshes the visit and clears the notice; losing it shows the
     * internet notification.
     */
    public void onEventMainThread(ConnectivityEvent e) {
        if (e.isConnected) {
            onRefresh();

            if (navigator != null) {
                navigator.removeNotification();
            }
        } else {
            if (navigator != null) {
                navigator.showInetNotification();
            }
        }
    }

    @Override
    public void onEventMainThread(RetryEvent event) {
        // Hide network connection error
        navigator.removeNotification();
        // Sends the remove request again through performCancelVisit.
        performCancelVisit();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        onRefreshContent();
    }

    /**
     * The pull spinner stops at once and the global progress shows instead. If navigator.getVisit
     * returns false the request was not started, so the progress is hidden again.
     */
    private void onRefreshContent() {
        refresher.setRefreshing(false);

        if (Application.hasInetConnection()) {
            showGlobalProgress(true);

            if (!navigator.getVisit(true, null, new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
                @Override
                public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable originalException) {
                    // On 200 the data goes to updateVisit. On 404 the stored visit and payment
                    // data are cleared and the start screen is shown. Every non-200 reply also
                    // shows an error notification.
                    super.onResponse(statusCode, data, errorResponse, originalException);

                    if (navigator != null) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            updateVisit(statusCode, data);
                        } else {
                            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                realmHelper.clearVisitAndPaymentData();
                                navigator.showStartFragment();
                            }
                            navigator.showErrorNotification(errorResponse);
                        }
                    }
                }
            })) {
                showGlobalProgress(false);
            }
        } else {
            showGlobalProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * Work is posted to the UI handler so Realm and view updates run on the main thread. Nothing
     * changes unless the status is 200 and the stored visit is still a valid Realm object.
     */
    private void updateVisit(final int statusCode, final VisitData data) {
        Application.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (navigator != null) {
                    showGlobalProgress(false);

                    if (realmHelper != null) {
                        Visit visit = realmHelper.getVisit();

                        if (statusCode == HttpURLConnection.HTTP_OK && visit != null && visit.isValid()) {
                            // A null body with a stored intake id means the visit no longer exists
                            // on the server, so local data is cleared.
                            if (data == null) {
                                if (!TextUtils.isEmpty(visit.getIntakeId())) {
                                    realmHelper.clearVisitAndPaymentData();
                                }
                            } else {
                                // The reply is applied only when its intake id matches the stored
                                // one ignoring case; a mismatch or an empty id changes nothing.
                                if (!TextUtils.isEmpty(data.getIntakeId()) &&
                                        visit.getIntakeId().equalsIgnoreCase(data.getIntakeId())) {

                                    navigator.gotoCall(false);

                                    realmHelper.saveVisit(data);
                                    // The outer field must be set explicitly because the local
                                    // variable named visit shadows it.
                                    WaitingRoomFragment.this.visit = realmHelper.getVisit();

                                    // Active visits stay on this screen and only rebuild the
                                    // pages; any other status leaves it for the wizard.
                                    if ("ConsultStarted".equalsIgnoreCase(WaitingRoomFragment.this.visit.getStatus()) ||
                                            "ConsultRequested".equalsIgnoreCase(WaitingRoomFragment.this.visit.getStatus())) {
                                        // Update the pages in viewpager with visit data
                                        pagerAdapter.notifyDataSetChanged();
                                    } else {
                                        if ("ConsultCompleted".equalsIgnoreCase(WaitingRoomFragment.this.visit.getStatus())) {
                                            // A completed visit is also stored under the care-plan
                                            // id before the wizard takes over.
                                            realmHelper.saveVisit(data, RealmHelper.VISIT_FOR_CARE_PLAN_ID);
                                        }

                                        // Navigate to Wizard with proper state depends on visit status
                                        navigator.gotoVisitWizard();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a remove operation for the stored intake id with the profile's credentials and SSO
     * token. The button stays disabled until SetVisitResponse arrives; offline, only the internet
     * notification is shown.
     */
    public void performCancelVisit() {
        if (Application.hasInetConnection()) {
            cancelButton.setEnabled(false);

            VisitData editVisitData = new VisitData();
            editVisitData.setOperation("remove");
            editVisitData.setIntakeId(visit.getIntakeId());

            String userName = profile.getUsername();
            String password = profile.getPassword();
            String apiPartnerId = preferences.getPartnerId();
            String ssoToken = profile.getSsoToken();

            webApi.requestSetVisit(userName, password, apiPartnerId, ssoToken, editVisitData);
        } else {
            navigator.showInetNotification();
        }
    }

    public void onEventMainThread(CancelEvent e) {
        performCancelVisit();
    }

    /**
     * An HTTP 200, or an alreadyCancelledError type in the error body, clears local visit data and
     * returns to the start screen.
     */
    public void onEventMainThread(SetVisitResponse r) {
        getFragmentManager();
        int statusCode = r.statusCode;

        // An already cancelled visit is handled like a successful cancellation
        boolean canceledVisitError = r.errorResponse != null && r.errorResponse.error != null
            && "alreadyCancelledError".equalsIgnoreCase(r.errorResponse.error.type);

        if (statusCode == HttpURLConnection.HTTP_OK || canceledVisitError) {
            realmHelper.clearVisitAndPaymentData();
            navigator.showStartFragment();
        } else {// show error message
            cancelButton.setEnabled(true);
            // The extra flag is true for 503 or status 0, so the notification can treat those as
            // connection problems.
            navigator.showErrorNotification(r.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
    }

    /**
     * A null event counts as not hidden. The section is only updated while page two exists, using
     * the same rule as initWaitingPage2.
     */
    public void onEventMainThread(UpdateLocationVisibilityEvent e) {
        boolean isHidden = e != null && e.isHidden;

        Logger.d("WaitingRoomFragment UpdateLocationVisibilityEvent isHidden = %s", isHidden);

        if (visitLocationSection != null) {
            int prevVisibility = visitLocationSection.getVisibility();

            if (isHidden || (TextUtils.isEmpty(visit.getCountry()) || TextUtils.isEmpty(visit.getState()))) {
                visitLocationSection.setVisibility(View.GONE);
            } else {
                TextView visitLocation = ViewUtils.find(visitLocationSection, R.id.visit_location);

                visitLocation.setText(visit.getCountry() + ", " + visit.getState());
                visitLocationSection.setVisibility(View.VISIBLE);
            }

            // The toast appears only when visibility really changed, for example from GONE to
            // VISIBLE, and the activity is visible.
            if (MainActivity.isActivityVisible() && prevVisibility != visitLocationSection.getVisibility()) {
                Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both read and write storage must be granted for a download to start.
     */
    public boolean isStoragePermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When permission is missing, the tapped file is not remembered, so onRequestPermissionsResult
     * starts nothing and the file is opened on a later tap.
     */
    public void requestStorageDownloadPermissionsIfNeeded(RealmFileEntry realmFile, View progressbar) {
        if (isStoragePermissionGranted()) {
            downloadFile(realmFile, progressbar);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE:
                // A result counts as denied unless exactly two results arrive and both are
                // granted.
                if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Never ask again selected, or device policy prohibits the app from having that permission.
                        navigator.showNotification(getString(R.string.storage_permission), requestCode);
                    }
                }
                break;
            default:
                // Other request codes are passed on to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An empty server URL only shows a notification. Tapping the file the current task already
     * holds does nothing, whether or not that task finished.
     */
    private void downloadFile(RealmFileEntry realmFileEntry, View progressbar) {
        if (TextUtils.isEmpty(realmFileEntry.getServerFileUrl())) {
            navigator.showNotification(getString(R.string.unsupported_URL));
        } else {
            boolean needDownload = true; // true if need start downloading file from server

            if(downloadTask == null || !realmFileEntry.equals(downloadTask.getRealmFileEntry())) {
                // An unfinished task for another file is cancelled so only one download runs at a
                // time.
                if (downloadTask != null && !downloadTask.isDownloadFinished()) {
                    downloadTask.hideProgress();
                    downloadTask.cancel(true);

                    downloadTask = null;
                }

                String localPath = realmFileEntry.getLocalFileUrl();
                Logger.d("OPEN_FILE localPath = " + localPath);

                // When a local path is recorded, the file is looked up by its file name in the
                // app's files directory, and downloading starts only if opening it fails.
                if (!TextUtils.isEmpty(localPath)) {
                    File filesDir = activity.getFilesDir();
                    File file = new File(filesDir, realmFileEntry.getFileName());
                    needDownload = !FileUtils.openFile(activity, file);
                }

                if (needDownload) {// if need to download file from the server
                    // Download file in background
                    downloadTask = new DownloadTask(activity, realmFileEntry, profile.getSsoToken(), progressbar);
                    downloadTask.execute();
                }
            }
        }
    }

    /**
     * Each row shows the file name with the delete button hidden; a tap goes through the storage
     * permission check before downloadFile.
     */
    private void addFileView(final RealmFileEntry realmFileEntry) {
        View v = layoutInflater.inflate(R.layout.visit_file_item_layout_new, null);

        TextView linkName = ViewUtils.find(v, R.id.item_name);
        ImageButton deleteLink = ViewUtils.find(v, R.id.btnRemoveFile);
        deleteLink.setVisibility(View.GONE);

        final View progressbar = ViewUtils.find(v, R.id.progressbar);
        View vTopLine = ViewUtils.find(v, R.id.vTopLine);

        if (linkName != null) {
            linkName.setText(realmFileEntry.getFileName());
            ViewUtils.setPrimaryColor(linkName, false);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStorageDownloadPermissionsIfNeeded(realmFileEntry, progressbar);
            }
        });

        // Only the first row in the container has its top divider hidden.
        if (filesContainer.getChildCount() == 0) {
            vTopLine.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.state_list_item_height));
        filesContainer.addView(v, lp);

        // While a forbidden-link reload is pending, a row whose name matches ignoring case starts
        // a download at once, using the extra true flag, with the refreshed entry.
        if (forbiddenFile != null) {
            Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
            Logger.d("realmFileEntry getFileName = %s", realmFileEntry.getFileName());

            if (realmFileEntry.getFileName().equalsIgnoreCase(forbiddenFile.getFileName())) {
                downloadTask = new DownloadTask(activity, realmFileEntry, profile.getSsoToken(), progressbar, true);
                downloadTask.execute();
            }
        }
    }

    /**
     * A second forbidden report only shows an access message. Otherwise the visit is reloaded by
     * intake id; if that request is not started, the pending file is forgotten and the download
     * progress hidden.
     */
    public void onEventMainThread(UpdateForbiddenLink updateForbiddenLink) {
        Logger.d("UpdateForbiddenLink updateForbiddenLink = %s", updateForbiddenLink);

        if (updateForbiddenLink.forbiddenSecondTime) {
            if (navigator != null) {
                navigator.showNotification(getString(R.string.access_forbidden));
            }
        } else if(!navigator.getVisit(false, visit.getIntakeId(), null)) {
            forbiddenFile = null;

            if (downloadTask != null) {
                downloadTask.hideProgress();
            }
        } else {
            // Kept until the GetVisitResponse handler rebuilds the file list with fresh links.
            forbiddenFile = updateForbiddenLink.realmFileEntry;
        }
    }

    /**
     * Without a pending forbidden file, a 200 reply takes the same path as a refresh through
     * updateVisit.
     */
    public void onEventMainThread(GetVisitResponse r) {
        Logger.d("GetVisitResponse GetVisitResponse statusCode = %s", r.statusCode);

        if (r.statusCode == HttpURLConnection.HTTP_OK) {
            if (forbiddenFile == null) {
                updateVisit(r.statusCode, r.data);
            } else {
                // With a pending forbidden file, the new data is saved and reloaded into visit
                // before the file rows are rebuilt.
                VisitData data = r.data;

                if (data != null) {
                    realmHelper.saveVisit(data);
                    visit = realmHelper.getVisit();

                    if (visit != null) {
                        RealmList<RealmFileEntry> files = visit.getFiles();

                        if (forbiddenFile != null) {
                            Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
                            Logger.d("forbiddenFile getServerFileUrl = %s", forbiddenFile.getServerFileUrl());

                            // The rows are rebuilt while forbiddenFile is still set, so
                            // addFileView restarts the download for the matching file; the field
                            // is cleared only after the loop.
                            filesContainer.removeAllViews();

                            if (files != null && !files.isEmpty()) {
                                for (RealmFileEntry realmFileEntry : files) {
                                    addFileView(realmFileEntry);
                                }
                            }

                            forbiddenFile = null;
                        }
                    }
                }
            }
        } else {
            // A 404 clears local visit data and returns to the start screen; every non-200 reply
            // shows an error notification.
            if (r.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                realmHelper.clearVisitAndPaymentData();
                navigator.showStartFragment();
            }

            navigator.showErrorNotification(r.errorResponse);
        }
    }

    @Override
    public String getSaveName() {
        // Returns the class-name constant declared at the end of the class.
        return WAITING_ROOM_FRAGMENT;
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        // The indicator is looked up from the fragment's root view, so this only works while the
        // view exists.
        CirclePageIndicator pageIndicator = ViewUtils.find(getView(), R.id.page_indicator);

        ViewUtils.setPrimaryColor(pageIndicator);
        ViewUtils.setPrimaryColor(cancelButton);

        // Recolors the name of every file row, the same way addFileView colors new rows.
        if (filesContainer != null && filesContainer.getChildCount() > 0) {
            for(int i = 0; i < filesContainer.getChildCount(); i++) {
                TextView linkName = ViewUtils.find(filesContainer.getChildAt(i), R.id.item_name);

                if (linkName != null) {
                    ViewUtils.setPrimaryColor(linkName, false);
                }
            }
        }
    }

    /**
     * Assigned in onCreateView; updateVisit calls notifyDataSetChanged on it to rebuild both
     * pages.
     */
    private PagerAdapter pagerAdapter;

    public static final String WAITING_ROOM_FRAGMENT = "WaitingRoomFragment";
}
