/*
 * Plays a sound through one shared MediaPlayer with an optional vibration pulse; here that is the
 * incoming-call ringtone. Each play call releases the previous player before it creates a new one.
 * stopPlay stops and releases the player and cancels any vibration. The vibrator is looked up once
 * and kept.
 */
package com.torsalia.urbani.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

public class SoundEvents {

    public static class VibroDuration {
        public static final int SHORT_TYPE = 0;
        public static final int NORMAL_TYPE = 1;
        public static final int LONG_TYPE = 2;

        public static final int SHORT_DURATION = 100;
        public static final int NORMAL_DURATION = 500;
        public static final int LONG_DURATION = 1000;
    }

    /**
     * Shared by all callers, so only one sound plays at a time.
     */
    private static MediaPlayer player;
    private static Vibrator vibrator;

    private SoundEvents() {
    }

    public static void playIncomingCall(Context context) {
        // The system default ringtone loops until stopPlay is called, with a NORMAL_DURATION
        // vibration pulse at the start.
        play(context, Settings.System.DEFAULT_RINGTONE_URI, true, true);
    }

    private static void play(Context context, int rawSound, boolean loop, boolean vibro) {
        // When vibration is requested and the vibrator is already cached, the else branch cancels
        // any running vibration before the new pulse starts.
        if (vibro && vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            if (vibrator != null) vibrator.cancel();
        }

        if (player != null) player.release();
        try {
            // Failures from creating or starting the player are caught and logged, so the sound
            // just does not play.
            player = MediaPlayer.create(context, rawSound);
            if (vibro)
                vibrator.vibrate(VibroDuration.NORMAL_DURATION);
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                    if (vibrator != null) vibrator.cancel();
                }
            });
            // Looping is set after start; with looping on, the completion listener does not fire,
            // so only stopPlay ends the sound.
            player.setLooping(loop);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    private static void play(Context context, Uri rawUriSound, boolean loop, boolean vibro) {
        if (rawUriSound != null) {
            if (vibro && vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            } else {
                if (vibrator != null) vibrator.cancel();
            }

            if (player != null) player.release();
            try {
                player = MediaPlayer.create(context, rawUriSound);
                if (vibro)
                    vibrator.vibrate(VibroDuration.NORMAL_DURATION);
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                        if (vibrator != null) vibrator.cancel();
                    }
                });
                player.setLooping(loop);
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }
    }

    public static void stopPlay() {
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field stops a later play or stopPlay from touching the released player.
            player = null;
        }
        if (vibrator != null) vibrator.cancel();
    }

}
