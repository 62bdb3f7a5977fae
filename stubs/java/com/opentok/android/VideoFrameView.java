// Stand-in for the OpenTok Android SDK's video renderer views (the served SDK wraps an engine no registry serves).
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands where the video would be: a solid frame in the owner's colour while video flows, dark
 * grey while the session is paused, black without video.
 */
class VideoFrameView extends SurfaceView {

    /** Renderer styles as set (e.g. STYLE_VIDEO_SCALE); a solid frame looks the same in each. */
    final Map<String, String> styles = new HashMap<>();
    private final int videoColor;
    private boolean video;
    private boolean paused;

    VideoFrameView(Context context, int videoColor) {
        super(context);
        this.videoColor = videoColor;
        update();
    }

    void setVideo(boolean video) {
        this.video = video;
        update();
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        update();
    }

    private void update() {
        setBackgroundColor(!video ? Color.BLACK : paused ? Color.DKGRAY : videoColor);
    }
}
