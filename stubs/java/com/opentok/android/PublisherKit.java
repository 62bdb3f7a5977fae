// Stand-in for the OpenTok Android SDK's PublisherKit (the served SDK wraps an engine no registry serves).
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Publishes this client's audio and video once a connected Session takes it. While published,
 * turning audio or video on or off is reported to the session's StreamPropertiesListener.
 */
public class PublisherKit {

    private static final int PUBLISHER_COLOR = 0xFF3F6E8C;

    final String name;
    final VideoFrameView view;
    Session session;
    Stream stream;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    protected PublisherKit(Context context, String name) {
        this.name = name;
        view = new VideoFrameView(context, PUBLISHER_COLOR);
        view.setVideo(publishVideo);
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStyle(String key, String value) {
        view.styles.put(key, value);
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        if (this.publishAudio != publishAudio) {
            this.publishAudio = publishAudio;
            if (session != null && stream != null) {
                session.reportHasAudio(stream, publishAudio);
            }
        }
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo != publishVideo) {
            this.publishVideo = publishVideo;
            view.setVideo(publishVideo);
            if (session != null && stream != null) {
                session.reportHasVideo(stream, publishVideo);
            }
        }
    }

    /** Stops publishing. */
    public void destroy() {
        if (session != null) {
            session.unpublish(this);
        }
        view.setVideo(false);
    }

    /** Called when publishing fails, e.g. on a session that is not connected. */
    protected void onError(OpentokError error) {
    }
}
