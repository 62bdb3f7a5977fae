/*
 * Hosts TokboxFragment for a call. SessionInfo from the intent is handed over on first creation
 * and again through onNewIntent, which also reconnects. A CallBannerEvent with a session
 * reconnects, and one without a session requests visit data. Logout finishes the activity, sends
 * "ignore" to CallService and opens MainActivity. A separate static flag tracks whether this
 * activity is resumed.
 */
package com.torsalia.urbani.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.gui.fragment.call.TokboxFragment;
import com.torsalia.urbani.model.conference.SessionInfo;
import com.torsalia.urbani.utils.Logger;

public final class TokboxActivity extends BaseActivity {

	private TokboxFragment tokboxFragment;
	private static boolean isVisible;

	public static boolean isVisible() {
		return isVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content);

		if (savedInstanceState == null) {

			tokboxFragment = new TokboxFragment();

			Intent intent = getIntent();
			if (intent != null && intent.hasExtra("SESSION_INFO_EXTRAS")) {
				SessionInfo sessionInfo = intent.getParcelableExtra("SESSION_INFO_EXTRAS");
				// Session info is set before the fragment is added, so it is in place when the
				// fragment starts.
				tokboxFragment.initSessionInfo(this, sessionInfo);
			}

			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.add(R.id.main_fragment_container, tokboxFragment)
					.commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The fragment is taken from the manager, not the field, which is null after recreation. A
		// new intent without the extra passes null session info before reconnecting.
		tokboxFragment = (TokboxFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		if (tokboxFragment != null) {
			SessionInfo sessionInfo = intent.getParcelableExtra("SESSION_INFO_EXTRAS");
			tokboxFragment.initSessionInfo(this, sessionInfo);
			tokboxFragment.reconnect();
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
			// resetPassword events are ignored; HASSESSION reconnects and NOSESSION refreshes
			// visit data.
			tokboxFragment = (TokboxFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
			if (tokboxFragment != null) {
				if (callBannerEvent.callSession == CallBannerEvent.CallSession.HASSESSION) {
					tokboxFragment.reconnect();
				} else if (callBannerEvent.callSession == CallBannerEvent.CallSession.NOSESSION) {
					tokboxFragment.requestVisitData();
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
}
