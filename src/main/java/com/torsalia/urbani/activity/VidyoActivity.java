/*
 * Hosts VidyoFragment for a call, passing SessionInfo from the intent on first creation. A
 * CallBannerEvent without a session requests visit data. Logout finishes the activity, sends
 * "ignore" to CallService and opens MainActivity. A static flag is true while this activity is
 * resumed.
 */
package com.torsalia.urbani.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.gui.fragment.call.VidyoFragment;
import com.torsalia.urbani.model.conference.SessionInfo;
import com.torsalia.urbani.utils.Logger;

public final class VidyoActivity extends BaseActivity {

	private VidyoFragment vidyoFragment;
	private static boolean isVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content);

		// A new fragment is built on every onCreate, but it is only added when there is no saved
		// state. After recreation the field holds an unattached instance until a CallBannerEvent
		// replaces it by lookup.
		vidyoFragment = new VidyoFragment();

		if (savedInstanceState == null) {

			Intent intent = getIntent();
			if (intent != null && intent.hasExtra("SESSION_INFO_EXTRAS")) {
				SessionInfo sessionInfo = intent.getParcelableExtra("SESSION_INFO_EXTRAS");
				vidyoFragment.initSessionInfo(this, sessionInfo);
			}

			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_fragment_container, vidyoFragment)
					.commit();
		}
	}

	@Override
	public void onEventMainThread(LogoutEvent ignored) {
		finish();
		startService(new Intent(this, CallService.class).setAction("ignore"));
		startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void onEventMainThread(final CallBannerEvent callBannerEvent) {
		Logger.d("TokboxActivity CallBannerEvent callBannerEvent.state = " + callBannerEvent.callSession);
		if (!callBannerEvent.resetPassword) {
			vidyoFragment = (VidyoFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
			if (vidyoFragment != null) {
				// Only NOSESSION is acted on here; other session states leave the fragment alone.
				if (callBannerEvent.callSession == CallBannerEvent.CallSession.NOSESSION) {
					vidyoFragment.requestVisitData();
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}

	public static boolean isVisible() {
		return isVisible;
	}

}
