/*
 * Runs as a test but serves as a start command: starts the backend, launches the app as its
 * launcher does, waits for the first screen to resume, then draws the window into a bitmap and
 * writes it as a PNG. Native graphics mode and the fixed 360 x 640 dp xhdpi configuration make the
 * drawing real pixels of a known size.
 */
package com.torsalia.urbani;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torsalia.urbani.gui.fragment.BaseFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command: the backend stand-in and the app from its launcher, as the host
 * starts it. Prints the screen it shows and saves it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        // The backend is started before the launch so the app's first requests find a server.
        backend.Backend.start();
        launch();
        waitUntil("the first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment must be resumed, not just attached, before the window is drawn.
                return currentFragment() != null && currentFragment().isResumed();
            }
        });
        BaseFragment screen = currentFragment();
        View root = activity.getWindow().getDecorView();
        // At xhdpi, two pixels per dp, the 360 x 640 dp screen gives a 720 x 1280 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app shows " + screen.getClass().getSimpleName() + ": target/start-screen.png");
    }
}
