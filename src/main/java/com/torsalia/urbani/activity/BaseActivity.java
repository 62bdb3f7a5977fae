/*
 * Common base for the app's activities. The constructor takes shared objects from Application.
 * onCreate sets the locale, crash reporting, event-bus registration, the base layout, status-bar
 * tint, the Navigator and the keyboard helper. While resumed, the activity marks itself visible,
 * restarts the heartbeat and listens for "check_in" broadcasts, which open an appointment dialog
 * through the Navigator. A global progress overlay, back handling that defers to the current
 * BaseFragment, and touch dispatch that hides the keyboard or clears EditText focus complete it.
 * Subclasses must call super.onCreate first, because views and navigator are only assigned there.
 */
package com.torsalia.urbani.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.ConnectivityReceiver;
import com.torsalia.urbani.Manifest;
import com.torsalia.urbani.Navigator;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.bus.UpdateAppColorEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.KeyboardUtil;
import com.torsalia.urbani.utils.LocaleHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.WebApi;
import com.crashlytics.android.Crashlytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.scottyab.rootbeer.RootBeer;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.piwik.sdk.Tracker;

import shared.ui.actionscontentview.ActionsContentView;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * These fields are assigned in the constructor, before any lifecycle callback, so
	 * Application's getters must already be usable when the activity is instantiated.
	 */
	protected final RealmHelper realmHelper;
	protected final Preferences preferences;
	protected final EventBus eventBus;
	protected final WebApi webApi;
	protected final Application instance;
	/**
	 * Key under which "check_in" broadcasts carry the Appointment parcelable read by
	 * checkInReceiver.
	 */
	public static final String APPOINTMENT_EXTRA = "APPOINTMENT_EXTRA";
	private ActionsContentView actionsContainer;
	private FrameLayout progressLayout;
	private LinearLayout layer;
	/**
	 * Default Paint handed to the hardware layer while the progress overlay is shown.
	 */
	private Paint greyScalePaint = new Paint();
	protected boolean isDestroyed;
	protected Navigator navigator;
	private IntentFilter intentFilter = new IntentFilter("check_in");
	private KeyboardUtil keyboardUtil;
	/**
	 * Starts true so the first showGlobalProgress call with a fragment on screen recolors the
	 * progress view once; after that only UpdateAppColorEvent recolors it.
	 */
	private boolean isNeedChange = true;
    protected Tracker mPiwikTracker = Application.getInstance().getTracker();
	/**
	 * Static, so it is shared by every BaseActivity instance: the last onResume or onPause of any
	 * of them decides its value.
	 */
	protected static boolean isVisible;


	public BaseActivity() {
		super();
		realmHelper = Application.getRealmHelper();
		preferences = Application.getPreferences();
		eventBus = Application.getEventBus();
		webApi = Application.getWebApi();
		instance = Application.getInstance();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context here makes resources resolve in the stored language before
		// onCreate runs.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	public static boolean isActivityVisible() {
		return isVisible;
	}

	public static void hideKeyboard(Activity activity) {
		KeyboardUtil.hideKeyboard(activity);
	}

	@CallSuper
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("BaseActivity onCreate BaseFragment");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// The profile's preferred language wins; with no profile stored, English is used.
		Profile profile = Application.getRealmHelper().getProfile();
		if (profile == null) {
			LocaleHelper.setLocale(this, Locale.ENGLISH.getLanguage());
		} else {
			LocaleHelper.setLocale(this, profile.getPreferedLanguageCode());
		}

		Fabric.with(this, new Crashlytics());

		// Paired with unregister in onDestroy; the onEventMainThread methods below are the
		// subscribers.
		eventBus.register(this);

		setContentView(R.layout.activity_base);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(ContextCompat.getColor(this, R.color.status_bar));

		// These lookups must follow setContentView; showGlobalProgress and onBackPressed
		// dereference progressLayout and layer.
		actionsContainer = (ActionsContentView) ViewUtils.find(this, R.id.actionsContentView);
		progressLayout = (FrameLayout) ViewUtils.find(this, R.id.progressbar);
		layer = (LinearLayout) ViewUtils.find(this, R.id.layer);
		navigator = new Navigator(preferences, realmHelper, this);

		keyboardUtil = new KeyboardUtil(this, findViewById(R.id.main_fragment_container));
				}

	/**
	 * Passing null restores the default main fragment container.
	 */
	public void setKeyboardContentView(View view) {
		if (view == null) {
			keyboardUtil.setContentView(findViewById(R.id.main_fragment_container));
		} else {
			keyboardUtil.setContentView(view);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only logs; super is not called, so no view or fragment state is written into outState
		// here.
		Logger.d("onSaveInstanceState BaseActivity");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.d("onWindowFocusChanged hasFocus = %s, activity = %s", hasFocus, this);
		if (hasFocus) {
			// The focused activity becomes Application's current activity, which onStart compares
			// against.
			Application.setBaseActivity(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		BaseActivity activity = Application.getActivity();
		// The root check runs only when no activity is recorded yet or this one is the recorded
		// one. Other activities starting on top of the current one do not repeat it.
		if (activity == null || activity == this) {
			RootBeer rootBeer = new RootBeer(this);
			Logger.d("onStart isRooted = %s", rootBeer.isRootedWithoutBusyBoxCheck());
			if (rootBeer.isRootedWithoutBusyBoxCheck()) {
				rootedDeviceAlert();
			}
		}
	}

	/**
	 * The dialog is not cancelable, and OK re-runs the check and reopens the dialog while the
	 * device still looks rooted. On such a device it cannot be left.
	 */
	private void rootedDeviceAlert() {
		new AlertDialog.Builder(BaseActivity.this)
				.setCancelable(false)
				.setTitle(R.string.root_title)
				.setMessage(R.string.root_message)
				.setPositiveButton(R.string.profile_alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						RootBeer rootBeer = new RootBeer(BaseActivity.this);
						if (rootBeer.isRootedWithoutBusyBoxCheck()) {
							rootedDeviceAlert();
						}
					}
				})
				.create()
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("onResume activity = " + this);
		isVisible = true;
		instance.restartHeartBeating();
		ConnectivityReceiver.postConnectivityEvent(this);
		// The permission argument restricts delivery to senders holding C2D_MESSAGE; the
		// registration is undone in onPause.
		registerReceiver(checkInReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		// The catch covers the case where the receiver is not currently registered.
		try {
			unregisterReceiver(checkInReceiver);
		} catch (IllegalArgumentException e) {
			Logger.e(e);
		}
	}

	@CallSuper
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
		eventBus.unregister(this);
	}

	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		BaseFragment fragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
		// A fragment returning true lets the activity handle back. The back stack is only popped
		// while the progress overlay is hidden, so back is ignored during loading. With an empty
		// stack the default behavior runs.
		if (fragment == null || fragment.onBackPressed()) {

			if (fm.getBackStackEntryCount() > 0) {

				if(progressLayout.getVisibility()==View.GONE) {
					fm.popBackStack();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	public void onEventMainThread(LogoutEvent ignored) {
		finish();
	}

	public RealmHelper getRealmHelper() {
		return realmHelper;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public WebApi getWebApi() {
		return webApi;
	}

	public Navigator getNavigator() {
		return navigator;
	}

	public void showGlobalProgress(boolean isVisible) {
		Logger.d("showGlobalProgress isVisible = " + isVisible);
		// The dimmed background is used only when a fragment is on screen and a profile exists;
		// otherwise the overlay is transparent but still shown.
		if (isVisible) {
			progressLayout.setVisibility(View.VISIBLE);
			Profile profile = Application.getRealmHelper().getProfile();
			if (navigator != null && navigator.getCurrentFragment() != null && profile != null) {
				layer.setBackgroundResource(R.color.bg_progressbar);
			} else {
				layer.setBackgroundResource(R.color.transparent);
			}
			layer.setVisibility(View.VISIBLE);
			layer.setLayerType(View.LAYER_TYPE_HARDWARE, greyScalePaint);
		} else {
			// Hiding is skipped while the navigator reports that progress is still needed, so
			// overlapping requests keep the overlay up.
			if (navigator == null || !navigator.isStillNeedProgress()) {
				progressLayout.setVisibility(View.GONE);
				layer.setVisibility(View.GONE);
				layer.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}

		boolean isFragmentShowed = false;
		if (navigator != null && navigator.getCurrentFragment() != null) {
			isFragmentShowed = true;
		}

		if (isNeedChange && isFragmentShowed) {
			updateViewColors();
			isNeedChange = false;
		}
	}

	/**
	 * For a focused EditText, UP and MOVE events are converted from screen coordinates into the
	 * view's parent coordinates. Example: left 20, view's screen x 100, raw x 150 gives x = 150 +
	 * 20 - 100 = 70, which is 50 px inside the view. A point outside the bounds hides the
	 * keyboard. On DOWN outside the visible rectangle, focus is cleared. Any other focused view
	 * hides the keyboard. The event is always passed on.
	 */
	public boolean dispatchTouchEvent( MotionEvent ev ) {

		View v =  getCurrentFocus();

		if(v!=null) {
			if (v instanceof EditText) {
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE  )
				{
					int scrcoords[] = new int[2] ;
					v.getLocationOnScreen ( scrcoords ) ;


					float  x = ev.getRawX ( ) + v.getLeft( ) - scrcoords [ 0] ;
					float  y = ev.getRawY( ) + v.getTop() - scrcoords [ 1] ;





					if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
					{
						hideKeyboard ( this ) ;
					}
				} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					Rect outRect = new Rect();
					v.getGlobalVisibleRect(outRect);
					if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
						v.clearFocus();
					}
				}
			} else {
				hideKeyboard(this);
			}
		}

		return super.dispatchTouchEvent( ev );
	}

	public void onEventMainThread(UpdateAppColorEvent event) {
		Logger.d("MainActivity UpdateAppColorEvent");
		if (navigator != null) {
			navigator.updateMenuColors();
		}
		// Runs even when navigator is null, so the progress view is recolored in every case.
		updateViewColors();
	}


	public void updateViewColors() {
		if (progressLayout != null) {
			ViewUtils.setPrimaryColor(progressLayout.getChildAt(0));
		}
	}

	private BroadcastReceiver checkInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without an appointment are ignored; navigator is set in onCreate and
			// registration happens only from onResume.
			Appointment appointment = intent.getParcelableExtra(APPOINTMENT_EXTRA);
			if (appointment != null) {
				navigator.appointmentDialog(appointment.getServiceLine(), appointment.getStartDate(),
						appointment.getDuration(), appointment.getAppointmentLinkID());
			}
		}
	};

}
