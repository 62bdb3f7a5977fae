// Stand-in for the OpenTok Android SDK's SubscriberKit (the served SDK wraps an engine no registry serves).
package com.opentok.android;

import android.content.Context;
import android.util.Size;
import android.view.View;

/**
 * Receives one stream of the session once a connected Session subscribes it: the listener then
 * hears onConnected and, with video subscribed, the video listener hears the first video data.
 */
public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private static final int SUBSCRIBER_COLOR = 0xFF2E7D32;

    private final Stream stream;
    final VideoFrameView view;
    Session session;
    private boolean connected;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;
    private float preferredFrameRate;
    private Size preferredResolution;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        // The view shows a solid green frame in place of video, while the SDK renders the decoded
        // frames of the stream.
        view = new VideoFrameView(context, SUBSCRIBER_COLOR);
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        view.styles.put(key, value);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        // In this stub the flag is only stored, since no audio is received either way, whereas the
        // SDK starts or stops receiving the stream's audio.
        this.subscribeToAudio = subscribeToAudio;
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        if (this.subscribeToVideo == subscribeToVideo) {
            return;
        }
        this.subscribeToVideo = subscribeToVideo;
        view.setVideo(connected && subscribeToVideo);
        if (connected && videoListener != null) {
            if (subscribeToVideo) {
                videoListener.onVideoEnabled(this, "subscribeToVideo");
            } else {
                videoListener.onVideoDisabled(this, "subscribeToVideo");
            }
        }
    }

    /** 0 while no preference is set. */
    public float getPreferredFrameRate() {
        return preferredFrameRate;
    }

    /** null while no preference is set. */
    public Size getPreferredResolution() {
        return preferredResolution;
    }

    /** Stops receiving the stream. */
    public void destroy() {
        if (session != null) {
            session.unsubscribe(this);
        }
    }

    void onSubscribed(Session session) {
        this.session = session;
        connected = true;
        view.setVideo(subscribeToVideo);
        if (subscriberListener != null) {
            subscriberListener.onConnected(this);
        }
        if (subscribeToVideo && videoListener != null) {
            // This fires at once on subscribe without any frame, whereas the SDK calls it when the
            // first video frame arrives.
            videoListener.onVideoDataReceived(this);
        }
    }

    void onUnsubscribed() {
        session = null;
        connected = false;
        view.setVideo(false);
    }

    void onError(OpentokError error) {
        if (subscriberListener != null) {
            subscriberListener.onError(this, error);
        }
    }
}
