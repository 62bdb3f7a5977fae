/*
 * Offers a newer app version and, if the user accepts, downloads its package through the system
 * DownloadManager. create puts the version and download URL into the fragment arguments, and
 * onCreate reads them back. onCreateDialog builds an AlertDialog: its install button starts the
 * download and registers a DownloadBroadcastReceiver for its completion, and its skip button
 * closes the dialog.
 */
package com.torsalia.urbani.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.torsalia.urbani.DownloadBroadcastReceiver;
import com.torsalia.urbani.R;

/**
 * Dialog that informs the user about new app version.
 */
public final class NewVersionDialogFragment extends DialogFragment {

    private static final String EXTRA_APP_URL = "EXTRA_APP_URL";
    private static final String EXTRA_VERSION = "EXTRA_VERSION";

    private String appUrl;
    private String version;

    /**
     * Call this method to create new instance of {@link DialogFragment}.
     *
     * @param version String containing new version number, for example 1.12.13
     * @param appUrl  String  containing new application's APK url, which will be used to download the new application
     * @return new instance of {@link NewVersionDialogFragment}
     */
    public static NewVersionDialogFragment create(String version, String appUrl) {
        // The values travel in the argument bundle, which the framework restores when it recreates
        // the fragment.
        final NewVersionDialogFragment fragment = new NewVersionDialogFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_VERSION, version);
        args.putString(EXTRA_APP_URL, appUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or keys fall back to a fixed version string and an empty URL.
        final Bundle args = getArguments();
        if (args != null) {
            this.version = args.getString(EXTRA_VERSION, "10.18.1245-dev");
            this.appUrl = args.getString(EXTRA_APP_URL, "");
        } else {
            this.version = "10.18.1245-dev";
            appUrl = "";
        }

        // With an empty URL there is nothing to download, so the fragment dismisses itself; the
        // state-loss variant keeps this from failing after the host has saved its state.
        if (TextUtils.isEmpty(appUrl)) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity context = getActivity();

        // The version fills the placeholder in the message string, and the AlertDialog closes
        // itself after either button is pressed.
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.new_version_available_android, version))
                .setPositiveButton(R.string.new_version_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        // If no DownloadManager service is returned, the install click does
                        // nothing beyond closing the dialog.
                        if (downloadManager != null) {
                            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appUrl));
                            final long downloadId = downloadManager.enqueue(request);
                            // The receiver is given this download's id and is registered on the
                            // activity for the system's download-complete broadcast.
                            context.registerReceiver(new DownloadBroadcastReceiver(downloadId), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        }
                    }
                })
                .setNegativeButton(R.string.new_version_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dismissAllowingStateLoss();
                    }
                })
                .create();
    }
}
