// Stand-in for the Vidyo client SDK's LmiVideoCapturer (vendor SDK, no artifact).
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer {

    private LmiVideoCapturer() {
    }

    /**
     * The real capturer releases the camera it holds here. This stand-in never opens a camera,
     * so there is nothing to release.
     */
    public static void onActivityPause() {
    }
}
