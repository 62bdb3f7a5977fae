/*
 * Checks and requests runtime permissions in groups: storage means both external read and write,
 * microphone means both audio recording and audio-settings changes, and camera is checked alone.
 * Each check returns true only when every permission in its group is granted. The request methods
 * ask for the storage pair in one system dialog, and the result comes back under the given request
 * code.
 */
package com.torsalia.urbani.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class Permissions {

    public static boolean isStoragePermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
         && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCameraPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMicrophonePermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
         && ActivityCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Results arrive in the fragment's own permission callback, so use this overload when the
     * fragment, not its activity, handles the request code.
     */
    public static void requestStoragePermissions(final Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
    }

    public static void requestStoragePermissions(final Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
          activity,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode
        );
    }

}
