/*
 * Abstract base for fragments hosted by a BaseActivity. onAttach copies the navigator, realm
 * helper, preferences and web API from the activity and onDetach nulls them, so they are usable
 * only in between. onCreateView registers with the default EventBus and onDestroyView unregisters,
 * so subclasses must call super.onCreateView for their onEventMainThread handlers to receive
 * events. onCreate picks the locale from the stored profile. onStart tracks the screen and applies
 * a pending visit update. onResume sets the sidebar lock and visit menu state and shows any
 * pending session error or message. Subclasses declare through needsDrawer whether the sidebar may
 * be opened, which both onResume and showGlobalProgress consult.
 */
package com.torsalia.urbani.gui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.Navigator;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.bus.ChangeLanguageEvent;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.SendSessionErrorEvent;
import com.torsalia.urbani.bus.SendSessionMessageEvent;
import com.torsalia.urbani.bus.UpdateAppColorEvent;
import com.torsalia.urbani.bus.VisitUpdateOnStartEvent;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.LocaleHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.utils.piwik.PiwikAnalytic;
import com.torsalia.urbani.utils.piwik.PiwikEvent;
import com.torsalia.urbani.web.WebApi;
import com.torsalia.urbani.web.bus.DownloadErrorResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.piwik.sdk.Tracker;

public abstract class BaseFragment extends Fragment {
	public static final String NO_DOCUMENTATION = "No Documentation";
	public static final String URGENT_CARE = "Urgent Care";
	protected static final String HIDE_BACK_BUTTON = "HIDE_BACK_BUTTON";

	protected static final String US_SHORT = "US";
	public static final String US_LONG = "United States";

	protected BaseActivity activity;
	protected Navigator navigator;

	protected FragmentManager fragmentManager;
	protected RealmHelper realmHelper;
	protected Preferences preferences;
	protected WebApi webApi;

	/**
	 * Both formats use the device locale as it was when the fragment was constructed, not the
	 * locale later set in onCreate.
	 */
	protected SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
	protected SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	/**
	 * Turned into a greyscale filter (saturation 0) in onCreate; unfiltered before that.
	 */
	protected final Paint greyScalePaint = new Paint();
	protected ImageLoader imageLoader = Application.getImageLoader();
	private Profile profile;

	/**
	 * -1 marks "not measured yet"; getScrollerTopMargin fills it once and then returns the cached
	 * value.
	 */
	protected int scrollerTopMargin = -1;

	// =========================================================================
	// scroller
	// =========================================================================
	public int getScrollerTopMargin(ViewGroup vScroller) {
		// Reads the margin only on the first call: a scroller with a 48px top margin caches 48,
		// and later calls return 48 even if the layout changes. RelativeLayout params are tried
		// first and FrameLayout params on ClassCastException; any other params type throws from
		// the second cast.
		if (scrollerTopMargin < 0) {
			try {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vScroller.getLayoutParams();
				scrollerTopMargin = layoutParams.topMargin;
			} catch (ClassCastException e) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) vScroller.getLayoutParams();
				scrollerTopMargin = layoutParams.topMargin;
			}
		}
		return scrollerTopMargin;
	}

	// =========================================================================
	// lifecycle
	// =========================================================================
	protected Application app;


	@Override
	@CallSuper
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = Application.getInstance();

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		greyScalePaint.setColorFilter(new ColorMatrixColorFilter(matrix));

		// realmHelper and preferences are available here because onAttach runs before onCreate.
		profile = realmHelper.getProfile();

		// Logged in means a non-empty realm id; without it, or without a profile, English is
		// forced, otherwise the profile's preferred language is used.
		boolean isLoggedIn = preferences.getRealmId().length != 0;
		if (!isLoggedIn || profile == null) {
			LocaleHelper.setLocale(activity, Locale.ENGLISH.getLanguage());
		} else {
			LocaleHelper.setLocale(activity, profile.getPreferedLanguageCode());
		}
	}

	@Override
	@CallSuper
	public void onDestroy() {
		// Sends queued tracking data before the fragment goes away.
		mPiwikTracker.dispatch();
		super.onDestroy();
		this.app = null;
	}

	protected void setupActionBar(View rootView) {
		Toolbar toolbar = ViewUtils.find(rootView, R.id.toolbar);
		if (toolbar != null) {
			// Both toolbar buttons are optional; their fields stay null when the layout lacks
			// them, and every later use checks for that.
			btnToggleMenu = ViewUtils.find(rootView, R.id.nav_toggle_menu);
			if (btnToggleMenu != null) {
				btnToggleMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (navigator != null) {
							navigator.toggleActions();
						}
					}
				});
			}
			btnBackMenu = ViewUtils.find(rootView, R.id.nav_back_menu);
			if (btnBackMenu != null) {
				btnBackMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						goBack();
					}
				});
			}
			activity.setSupportActionBar(toolbar);

			ActionBar actionBar = activity.getSupportActionBar();
			// Clears the default title that setSupportActionBar would otherwise show.
			actionBar.setTitle(null);

			// From KitKat the toolbar is pushed below the status bar, e.g. top padding 0 plus a
			// 24px status bar becomes 24. This reads mStatusBarHeight, which is set in
			// onCreateView, so subclasses must call super.onCreateView before setupActionBar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + getStatusBarHeight(), toolbar.getPaddingRight(),
						toolbar.getPaddingBottom());
			}
		}
	}

	/**
	 * The default back action finishes the whole host activity with RESULT_CANCELED rather than
	 * popping a fragment.
	 */
	protected void goBack() {
		ViewUtils.hideKeyboard(activity);

		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.d("Fragment %s attaching to %s", this, context);
		// Any host that is not a BaseActivity fails fast, since every collaborator field is taken
		// from it.
		if (context instanceof BaseActivity) {
			super.onAttach(context);
			this.activity = (BaseActivity) context;
			this.navigator = activity.getNavigator();
			fragmentManager = getFragmentManager();
			realmHelper = activity.getRealmHelper();
			preferences = activity.getPreferences();
			webApi = activity.getWebApi();
		} else {
			throw new IllegalArgumentException("BaseFragment works only with BaseActivity");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		//noinspection StringBufferReplaceableByString
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getCanonicalName());

		PiwikAnalytic.newScreenBuilder()
				  .setScreen(builder.toString())
				  .setTitle(this.getClass().getSimpleName())
				  .trackScreen();

		// The sticky event is removed whether or not it is applied, so a visit update is consumed
		// once. It is applied only inside the visit wizard while the stored visit has no intake
		// id.
		VisitUpdateOnStartEvent stickyEvent = eventBus.removeStickyEvent(VisitUpdateOnStartEvent.class);
		Visit visit = realmHelper.getVisit();

		String intakeIdCurrent = visit == null ? null : visit.getIntakeId();

		if (stickyEvent != null && navigator.isVisitWizard() && TextUtils.isEmpty(intakeIdCurrent)) {
			navigator.updateVisit(stickyEvent.bundle);
		}
	}

	@Override
	@CallSuper
	public void onResume() {
		super.onResume();

		Profile profile = realmHelper.getProfile();
		Logger.d("Fragment onResume navigator = " + navigator);
		if (navigator != null) {
			// The visit menu is enabled only for an existing, filled profile whose terms of use
			// are agreed.
			boolean isProfileFilled = profile != null && Profile.isFilled(profile);
			navigator.setVisitMenuEnabled(isProfileFilled && profile.isTermsOfUseAgreed());
		}

		if (navigator != null) {
			// TopNotifFragment instances leave the sidebar lock state as it is.
			if (!(this instanceof TopNotifFragment)) {
				if (needsDrawer()) {
					navigator.unlockSidebar();
				} else {
					navigator.lockSidebar(true);
				}
			}
		}

		// Both sticky events are consumed on every resume even though at most one is shown; an
		// error takes precedence over a message, and an empty message is dropped.
		SendSessionErrorEvent stickyErrorEvent = eventBus.removeStickyEvent(SendSessionErrorEvent.class);
		SendSessionMessageEvent stickyMessageEvent = eventBus.removeStickyEvent(SendSessionMessageEvent.class);

		if (navigator != null) {
			if (stickyErrorEvent != null) {
				navigator.showErrorNotification(stickyErrorEvent.errorResponse);
			} else if (stickyMessageEvent != null && !TextUtils.isEmpty(stickyMessageEvent.message)) {
				navigator.showNotification(stickyMessageEvent.message);
			}
		}
	}

	@Override
	@CallSuper
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns null, so subclasses inflate their own view; registering here ties bus delivery
		// to the view's lifetime.
		Logger.e("BaseFragment onCreateView");
		eventBus.register(this);
		mStatusBarHeight = ViewUtils.getStatusBarHeight(activity);
		return null;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Colors are applied only once the view exists, because updateViewColors works from
		// getView().
		updateViewColors();
	}

	@Override
	public void onDetach() {
		Logger.d("Fragment %s detaching from %s", this, activity);
		navigator = null;
		activity = null;
		fragmentManager = null;
		realmHelper = null;
		preferences = null;
		webApi = null;
		super.onDetach();
	}

	@Override
	@CallSuper
	public void onDestroyView() {
		Logger.e("BaseFragment onDestroyView");
		eventBus.unregister(this);
		if (btnToggleMenu != null) {
			btnToggleMenu.setOnClickListener(null);
			btnToggleMenu = null;
		}
		if (btnBackMenu != null) {
			btnBackMenu.setOnClickListener(null);
			btnBackMenu = null;
		}

		super.onDestroyView();

	}

	@Override
	@CallSuper
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left in the shared menu by a previous fragment.
		menu.clear();
	}


	public boolean onBackPressed() {
		return true;
	}

	/**
	 * Default allows every navigation at once; onDisallow is never run here.
	 */
	public void onNavigationChange(Runnable onAllow, Runnable onDisallow) {
		onAllow.run();
	}

	public void onEventMainThread(RetryEvent event) {

	}

	public final void showGlobalProgress(boolean shown) {
		Logger.e("!!!showGlobalProgress!!! " + shown);
		showGlobalProgress(shown, false);
	}

	/**
	 * While progress shows, the sidebar is locked and the menu toggle disabled; when it hides,
	 * both are restored according to needsDrawer. With fromOnDestroy set, only the activity
	 * overlay is changed. Nothing happens at all once the fragment is detached.
	 */
	public final void showGlobalProgress(boolean shown, boolean fromOnDestroy) {
		if (activity != null) {
			if (navigator != null && !fromOnDestroy) {
				if (shown) {
					navigator.lockSidebar(false);
					setToggleMenuEnable(false);
				} else {
					if (needsDrawer()) {
						navigator.unlockSidebar();
						setToggleMenuEnable(true);
					} else {
						navigator.lockSidebar(false);
						setToggleMenuEnable(false);
					}
				}
			}

			activity.showGlobalProgress(shown);
		}
	}

	private void setToggleMenuEnable(boolean shown) {
		if (btnToggleMenu != null) {
			btnToggleMenu.setEnabled(shown);
		}
	}

	public String getSaveName() {
		return null;
	}

	/**
	 * The attribute map becomes a JSON object that is sent as the event details.
	 */
	protected void trackAnalyticsEvent(String eventName, Map<String, Object> eventAttributes) {
		JSONObject details = new JSONObject(eventAttributes);
		PiwikAnalytic.newEventBuilder()
				  .debugCategory()
				  .setAction(eventName)
				  .setPath(this)
				  .setEvent(PiwikEvent.newBuilder()
										.setComponent(this)
										.setDetails(details)
										.build())
				  .trackEvent();
	}

	protected void trackAnalyticsEvent(String eventName, String details) {
		PiwikAnalytic.newEventBuilder()
				  .debugCategory()
				  .setAction(eventName)
				  .setPath(this)
				  .setEvent(PiwikEvent.newBuilder()
										.setComponent(this)
										.setDetails(details)
										.build())
				  .trackEvent();
	}
	
	/**
	 * Same event as trackAnalyticsEvent, but sent together with the given custom dimension values.
	 */
	protected void trackDimensionAnalyticsEvent(String eventName, String details, String... dimensions) {
		PiwikAnalytic.newEventBuilder()
				.debugCategory()
				.setAction(eventName)
				.setPath(this)
				.setEvent(PiwikEvent.newBuilder()
						.setComponent(this)
						.setDetails(details)
						.build())
				.trackEventWithDimensions(dimensions);
	}

	public void onRefresh() {
		PiwikAnalytic.newEventBuilder().infoCategory().setAction(getString(R.string.mp_event_request_refresh)).setPath(this).trackEvent();
	}

	public void onEventMainThread(DownloadErrorResponse downloadErrorResponse) {
		Logger.d("DownloadErrorResponse downloadErrorResponse = %s", downloadErrorResponse.errorResponse);
		if (navigator != null && downloadErrorResponse.errorResponse != null) {
			navigator.showErrorNotification(downloadErrorResponse.errorResponse);
		}
	}

	public void onEventMainThread(UpdateAppColorEvent event) {
		updateViewColors();
	}

	public void updateViewColors() {
		View rootView = getView();
		Toolbar toolbar = ViewUtils.find(rootView, R.id.toolbar);
		FrameLayout progressbarContainer = ViewUtils.find(rootView, R.id.progressbar);

		ViewUtils.setButtonWhitePrimaryColor(btnBackMenu);
		ViewUtils.setButtonWhitePrimaryColor(btnToggleMenu);
		if (progressbarContainer != null) {
			ViewUtils.setPrimaryColor(progressbarContainer.getChildAt(0));
		}
		ViewUtils.setPrimaryColor(toolbar);
	}


	public void onEventMainThread(ChangeLanguageEvent event) {
		// Detaching and reattaching the fragment in the main container rebuilds its view, so texts
		// reload in the new language. commitAllowingStateLoss lets this happen even after the
		// state has been saved.
		Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main_fragment_container);
		if (currentFragment instanceof BaseFragment) {
			FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragTransaction.detach(currentFragment);
			fragTransaction.attach(currentFragment);
			fragTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Set in setupActionBar and released in onDestroyView; either may be null when the layout has
	 * no such button.
	 */
	private ImageView btnToggleMenu;
	private ImageView btnBackMenu;
	private int mStatusBarHeight;

	/**
	 * Ids are compared as numbers, as WebApi does when it picks the base URL. Null preferences
	 * gives true.
	 */
	public boolean isBlackwell() {
		// Queries the application-wide WebApi, not the webApi field taken from the activity.
		if (preferences != null) {
			if (!Application.getWebApi().isBlackwell()) {
				return false;
			}
		} else {
			return true;
		}

		return true;
	}

	public int getStatusBarHeight() {
		return mStatusBarHeight;
	}

	/**
	 * Unlike showGlobalProgress, this also hides the keyboard and toggles the call banner.
	 */
	public void showProgress(boolean shown) {
		ViewUtils.hideKeyboard(activity);
		if (navigator != null) {
			navigator.disableCallBanner(shown);
		}
		showGlobalProgress(shown);
	}

	protected abstract boolean needsDrawer();

	/**
	 * Field initializers run at construction, so the Application instance must already exist
	 * whenever any fragment is created.
	 */
	protected Tracker mPiwikTracker = Application.getInstance().getTracker();
	protected EventBus eventBus = EventBus.getDefault();
}
