/*
 * A plain launch must land first on NotifRequestFragment, with its btnOk button visible on screen.
 */
package com.torsalia.urbani;

import com.torsalia.urbani.gui.fragment.NotifRequestFragment;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppRun {

    @Test
    public void launcherShowsPermissionScreenFirst() {
        launch();
        waitForScreen(NotifRequestFragment.class);
        assertTrue(find(R.id.btnOk).isShown());
    }
}
