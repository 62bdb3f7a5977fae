package com.torsalia.urbani;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsalia.urbani.gcm.UrbaniGcmListenerService;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.model.realm.Visit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in app with what the device does for it here: the services the app starts are run
 * (one instance per class while it runs, as the system keeps them), push messages are delivered to
 * the app's GCM listener, and activities the app starts are opened when a test follows them.
 */
public abstract class CallRun extends AppRun {

    protected static final String PROVIDER = "Dr. Alice Morgan";

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private int startId;

    /** Logs in as demo on 1001 and waits for the dashboard and the push registration. */
    protected void logInAsDemo() {
        logInAs("1001", "demo", "demo1234");
    }

    /** Logs in and waits for the dashboard and the real-time channel opened after push registration. */
    protected void logInAs(String code, final String username, String password) {
        logIn(code, username, password);
        waitForScreen(DashboardFragment.class);
        waitFor("the real-time channel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state(username).get("primusConnections").getAsInt() == 1;
            }
        });
    }

    /**
     * The patient's visit, submitted and paid (put in place at the backend as the wizard leaves it),
     * taken by the provider, who starts a call of this type. Returns the call's session id. On the
     * real-time channel the app hears of the joining first and has the visit reloaded before the
     * call comes: a visit update the app still works on when its call screen is up takes it on to
     * the visit's waiting room.
     */
    protected String providerCalls(String username, String serviceLine, String type) {
        backend.Provider provider = backend.Backend.provider();
        provider.paidVisit(username, serviceLine, "Sore throat");
        provider.joinVisit(username, PROVIDER);
        if (state(username).get("primusConnections").getAsInt() > 0) {
            waitFor("the provider's joining", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Visit visit = Application.getRealmHelper().getVisit();
                    return visit != null && PROVIDER.equals(visit.getAssignerName());
                }
            });
        }
        return provider.startCall(username, type);
    }

    /** The user allows the camera and the microphone when the call asks. */
    protected static void allowCameraAndMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** The user's record at the backend. */
    protected static JsonObject state(String username) {
        return new JsonParser().parse(backend.Backend.provider().state(username)).getAsJsonObject();
    }

    /**
     * As waitUntil, with the started services run on the way and the device's clock going on (by
     * at most the real time waited), so delayed work such as the channel's reconnect runs; and
     * settled (AppRun.answered), so what the provider does next comes after the answers to what
     * the app sent: a heartbeat's "no call" cannot arrive after the app has learnt of a call.
     */
    protected void waitFor(String what, final Callable<Boolean> condition) {
        waitUntil(what, answered(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                return condition.call();
            }
        }));
    }

    /** As in AppRun, with the started services run on the way. */
    @Override
    protected <T extends BaseFragment> T waitForScreen(final Class<T> screen) {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BaseFragment fragment = currentFragment();
                return screen.isInstance(fragment) && fragment.isResumed();
            }
        });
        return screen.cast(currentFragment());
    }

    /** Delivers a push message as Google's service does: the data keys as extras, plus "from". */
    protected void receivePush(Bundle data) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), UrbaniGcmListenerService.class)
                .putExtras(data).putExtra("from", RuntimeEnvironment.getApplication().getString(R.string.gcm_sender_id));
        RuntimeEnvironment.getApplication().startService(push);
        runStartedServices();
    }

    /** Runs each service start the app has asked for. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> service = services.get(type);
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
    }

    /** Waits for the app's dialog with this title and taps one of its buttons. */
    protected void clickInDialog(final String title, int buttonId) {
        final View[] dialog = new View[1];
        waitFor("the dialog " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    View view = fragment instanceof CustomDialog ? fragment.getView() : null;
                    if (view != null && fragment.isResumed()
                            && title.equals(((TextView) view.findViewById(R.id.titleText)).getText().toString())) {
                        dialog[0] = view;
                    }
                }
                return dialog[0] != null;
            }
        });
        dialog[0].findViewById(buttonId).performClick();
        idle();
    }

    /** Waits until the app starts the activity and opens it from that intent. */
    protected <T extends Activity> T openStarted(final Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor("the app to start " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while (started[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                        started[0] = intent;
                    }
                }
                return started[0] != null;
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    @After
    public void stopDevice() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        Application.getInstance().primusUnsubscribe();
    }
}
