/*
 * Hosts PexipFragment for a call. On first creation, conference data from the launching intent
 * becomes the fragment's arguments. If the stored Tokbox record shows a recent Pexip call and the
 * partner id is at least WebApi.BASE_URL_SWITCHER, the heartbeat stops for one heartbeat interval
 * and a delayed runnable restarts it. onDestroy cancels that runnable and restarts heartbeating
 * directly. Logout and call-banner events finish the activity or close the call.
 */
package com.torsalia.urbani.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.gui.fragment.call.PexipFragment;
import com.torsalia.urbani.model.conference.PexipConferenceData;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.utils.Logger;

import com.torsalia.urbani.web.WebApi;
import java.util.Calendar;
import java.util.TimeZone;

public final class PexipActivity extends BaseActivity {

    private PexipFragment pexipFragment;
    /**
     * Hides BaseActivity's flag; it is true only while this activity is resumed.
     */
    private static boolean isVisible;
    private Handler uiHandler = new Handler();
    /**
     * Posted by onCreate after the heartbeat is stopped; it restarts heartbeating one interval
     * later.
     */
    private Runnable waitHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            Application.getInstance().startHeartBeating();
        }
    };

    public static boolean isVisible() {
        return isVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content);

        // On recreation the fragment manager restores the fragment itself, so pexipFragment stays
        // null until a CallBannerEvent looks it up.
        if (savedInstanceState == null) {
            pexipFragment = new PexipFragment();

            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("PEXIP_CONFERENCE_DATA")) {
                PexipConferenceData pexipConferenceData = intent.getParcelableExtra("PEXIP_CONFERENCE_DATA");
                Bundle bundle = new Bundle();
                bundle.putParcelable("PEXIP_CONFERENCE_DATA", pexipConferenceData);
                pexipFragment.setArguments(bundle);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment_container, pexipFragment)
                    .commit();
        }

        String partnerId = preferences.getPartnerId();
        // An empty or non-numeric partner id leaves id at 0.
        int id = 0;
        if (!TextUtils.isEmpty(partnerId)) {
            try {
                id = Integer.parseInt(partnerId);
            } catch (NumberFormatException e) {
                Logger.e(e);
            }
        }


        Tokbox tokbox = realmHelper.getTokbox();
        Logger.d("tokbox = " + tokbox);

        if (tokbox != null && tokbox.getTimestamp() != null && id >= WebApi.BASE_URL_SWITCHER) {
            Logger.d("tokbox.getTimestamp() = " + tokbox.getTimestamp());
            String type = tokbox.getType();
            Logger.d("type = " + type);
            Application.CallType callType = Application.CallType.UNKNOWNTYPE;
            if (!TextUtils.isEmpty(type)) {
                callType = Application.callTypeByName(type);
            }
            long timestamp = tokbox.getTimestamp();
            // The time zone does not change getTimeInMillis, so this is the current epoch time for
            // comparison with the stored timestamp.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int duration = Application.getInstance().getHeartbeatTime();

            Logger.d("timestamp = " + timestamp);
            Logger.d("calendar.getTimeInMillis() = " + calendar.getTimeInMillis());
            Logger.d("DURATION = " + (calendar.getTimeInMillis() - timestamp));
            Logger.d("callType = " + callType);


            // Math.abs accepts timestamps on either side of now. Example: duration 30000,
            // timestamp 10000 before now gives 10000 <= 30000, so heartbeating pauses. It pauses
            // only for a positive timestamp and a PEXIP call type; an empty type stays UNKNOWNTYPE
            // and never matches.
            if (timestamp > 0 && Math.abs(calendar.getTimeInMillis() - timestamp) <= duration && callType == Application.CallType.PEXIP) {
                Application.getInstance().stopHeartBeating();
                uiHandler.postDelayed(waitHeartbeatRunnable, Application.getInstance().getHeartbeatTime());
            }
        }


    }

    @Override
    public void onEventMainThread(LogoutEvent ignored) {
        finish();
        // CallService receives an "ignore" action; MainActivity is opened in a new task because
        // this activity is finishing.
        startService(new Intent(this, CallService.class).setAction("ignore"));
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onEventMainThread(final CallBannerEvent callBannerEvent) {
        Logger.d("PexipActivity CallBannerEvent callBannerEvent.state = " + callBannerEvent.callSession);
        if (!callBannerEvent.resetPassword) {
            // The fragment is looked up again because the field can be stale or null after
            // recreation; resetPassword events are ignored.
            pexipFragment = (PexipFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            if (pexipFragment != null) {
                if (callBannerEvent.callSession == CallBannerEvent.CallSession.NOSESSION) {
                    pexipFragment.closeCall();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback first keeps the delayed runnable from firing after destruction;
        // heartbeating restarts either way.
        uiHandler.removeCallbacks(waitHeartbeatRunnable);
        Application.getInstance().startHeartBeating();
        super.onDestroy();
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
