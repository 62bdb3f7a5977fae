package com.torsalia.urbani;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.gui.fragment.BaseFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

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

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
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

    protected <T extends BaseFragment> T waitForScreen(final Class<T> screen) {
        waitUntil(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BaseFragment fragment = currentFragment();
                return screen.isInstance(fragment) && fragment.isResumed();
            }
        });
        return screen.cast(currentFragment());
    }

    protected View find(int id) {
        return activity.findViewById(id);
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }
}
