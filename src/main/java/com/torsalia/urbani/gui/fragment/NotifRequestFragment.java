/*
 * Shows a notification-request screen whose OK button asks for storage permission and then moves
 * on. Whether or not permission is granted, the flow always ends in goNext, which records that
 * notifications are allowed and opens the start fragment. checkPrevInstallation runs only when
 * storage access is actually held.
 */
package com.torsalia.urbani.gui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.Permissions;
import com.torsalia.urbani.utils.ViewUtils;

public final class NotifRequestFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code that identifies this fragment's permission request in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 3003;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View baseView = inflater.inflate(R.layout.fragment_notif_request, container, false);

        setupActionBar(baseView);

        baseView.findViewById(R.id.btnOk).setOnClickListener(this);
        return baseView;
    }

    @Override
    public void onClick(View v) {
        requestStoragePermissionsIfNeeded();
    }

    private void goNext() {
        // The notification flag is set to true before any navigation, so it is saved even if the
        // start fragment replaces this one at once.
        preferences.setNotifAllowed(true);
        navigator.showStartFragment();
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    public void requestStoragePermissionsIfNeeded() {
        if (Permissions.isStoragePermissionGranted(activity)) {
            // When permission is already held, no dialog is shown and the previous-installation
            // check runs right away.
            preferences.checkPrevInstallation();
            goNext();
        } else {
            Permissions.requestStoragePermissions(this, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Counts as granted only when exactly two results come back and both are
            // PERMISSION_GRANTED. One denial or a different count skips the check.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                preferences.checkPrevInstallation();
            }
            // Continues even after a denial, so the user is never held on this screen by the
            // permission answer.
            goNext();
        } else {
            // Results for other request codes go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        ViewUtils.setButtonAccentColor(ViewUtils.find(getView(), R.id.btnOk), true);
    }
}
