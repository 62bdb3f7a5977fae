package com.torsalia.urbani;

import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.fragment.MedicalHistoryFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

public class MedicalHistoryTest extends AppRun {

    @Test
    public void explore() {
        logIn("1001", "demo", "demo1234");
        waitUntil("logged in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BaseFragment f = currentFragment();
                return f != null && f.isResumed() && !(f instanceof com.torsalia.urbani.gui.fragment.LoginFragment);
            }
        });
        System.out.println("SCREEN " + currentFragment());
        click(R.id.nav_medical_history_btn);
        waitForScreen(MedicalHistoryFragment.class);
    }
}
