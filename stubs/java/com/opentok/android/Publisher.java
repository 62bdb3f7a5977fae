// Stand-in for the OpenTok Android SDK's Publisher (the served SDK wraps an engine no registry serves).
package com.opentok.android;

import android.content.Context;

/** A publisher of the device camera; camera 1 (front) first, 0 (back) after a swap. */
public class Publisher extends PublisherKit {

    private int cameraId = 1;

    public Publisher(Context context, String name) {
        super(context, name);
    }

    public void swapCamera() {
        cameraId = cameraId == 0 ? 1 : 0;
        onCameraChanged(cameraId);
    }

    protected void onCameraChanged(int newCameraId) {
    }
}
