package com.torsalia.urbani;

import com.torsalia.urbani.gui.fragment.DashboardFragment;

import org.junit.Test;

public class LoginTest extends AppRun {

    @Test
    public void demoUserLogsInToDashboard() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
    }
}
