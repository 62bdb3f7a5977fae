package com.torsalia.urbani;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.activity.PexipActivity;
import com.torsalia.urbani.activity.TokboxActivity;
import com.torsalia.urbani.activity.TooltipActivity;
import com.torsalia.urbani.activity.VidyoActivity;
import com.torsalia.urbani.gui.fragment.ActivationFragment;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.fragment.LoginFragment;
import com.torsalia.urbani.gui.fragment.NotifRequestFragment;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.SoundEvents;
import com.torsalia.urbani.web.WebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, over the backend stand-in, and waits for what the
 * screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() {
        backend.Backend.start();
        backend.Backend.provider().reset();
    }

    /** The storage permission that the first-run screen asks for, as the user grants it. */
    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** From the launcher through the first-run screen and activation by code to the login screen. */
    protected LoginFragment launchToLogin(String partnerCode) {
        grantStorage();
        launch();
        waitForScreen(NotifRequestFragment.class);
        click(R.id.btnOk);
        waitForScreen(ActivationFragment.class);
        type(R.id.activation_code, partnerCode);
        click(R.id.btnSubmit);
        return waitForScreen(LoginFragment.class);
    }

    /** Logs in through the login screen; the caller waits for the screen that follows. */
    protected void logIn(String partnerCode, String username, String password) {
        launchToLogin(partnerCode);
        type(R.id.name_field, username);
        type(R.id.password_field, password);
        click(R.id.login_button);
    }

    protected void click(int id) {
        View view = find(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent intent) {
        intent.setClassName("com.torsalia.urbani", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after 30 s (slow machines included). */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what);
                }
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    protected BaseFragment currentFragment() {
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Waits for the screen, settled: see answered. */
    protected <T extends BaseFragment> T waitForScreen(final Class<T> screen) {
        waitUntil(screen.getSimpleName(), answered(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BaseFragment fragment = currentFragment();
                return screen.isInstance(fragment) && fragment.isResumed();
            }
        }));
        return screen.cast(currentFragment());
    }

    /**
     * The condition, holding once the server has also answered each request the app sent and the
     * app has handled the answers (the main looper is run on the way): an answer to a request sent
     * before cannot then arrive after the test's next step, as it would not for a user who waits
     * for the screen to settle.
     */
    protected static Callable<Boolean> answered(final Callable<Boolean> condition) {
        final ThreadPoolExecutor requests = requests();
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                long sent = requests.getTaskCount();
                boolean answered = requests.getCompletedTaskCount() == sent;
                idle();
                return condition.call() && answered && requests.getTaskCount() == sent;
            }
        };
    }

    /** The row of the list, laid out on a phone-sized screen, whose item_name is {@code name}, or null. */
    protected static View shownRow(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected View find(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The visit the app keeps. */
    protected Visit visit() {
        return activity.getRealmHelper().getVisit();
    }

    /** The threads that send the app's requests to the server (its WebApi's client). */
    protected static ThreadPoolExecutor requests() {
        try {
            Field client = WebApi.class.getDeclaredField("client");
            client.setAccessible(true);
            return (ThreadPoolExecutor) ((AsyncHttpClient) client.get(Application.getWebApi())).getThreadPool();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The app's requests end with its process: none still on its way answers into the next
        // test's app (the looper's queue is emptied after this) or reaches the server once reset.
        ThreadPoolExecutor requests = requests();
        requests.shutdownNow();
        try {
            requests.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Application keeps these in statics, which a new process would not have.
        Application.setBaseActivity(null);
        Application.setSlt(null);
        Application.setPartnerUrlForSlt(null);
        Application.setPartnerForSlt(null);
        Application.setUserNameFromSlt(null);
        Application.setAuthToken(null);
        Application.getConnectionStates().clear();
        set(Application.class, "installationId", null);
        // Nor the screens' flags, the ringtone, or the image loader set up with this test's folders.
        set(BaseActivity.class, "isVisible", false);
        set(TooltipActivity.class, "isCreated", false);
        set(TooltipActivity.class, "isVisible", false);
        set(TokboxActivity.class, "isVisible", false);
        set(PexipActivity.class, "isVisible", false);
        set(VidyoActivity.class, "isVisible", false);
        set(SoundEvents.class, "player", null);
        set(SoundEvents.class, "vibrator", null);
        ImageLoader.getInstance().destroy();
        // The default bus outlives the test's application: screens left registered by a failed
        // test are dropped with it. FileProvider caches the paths of this test's data folder.
        EventBus bus = EventBus.getDefault();
        clear(EventBus.class, bus, "subscriptionsByEventType");
        clear(EventBus.class, bus, "typesBySubscriber");
        clear(FileProvider.class, null, "sCache");
        bus.removeAllStickyEvents();
    }

    private static void set(Class<?> type, String staticField, Object value) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, Object owner, String mapField) {
        try {
            Field field = type.getDeclaredField(mapField);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(owner)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
