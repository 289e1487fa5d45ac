package com.aocate.media;

import android.content.Context;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.IOException;

/**
 * STAND-IN for the MediaPlayer of the outside variable-speed playback library com.aocate.media,
 * which no package registry serves. It has only the members that the player code calls, and hands
 * the work on to {@link android.media.MediaPlayer}; the playing speed goes through
 * {@link PlaybackParams} (Android 6.0 and above). The callbacks of the Android player are
 * forwarded to the three nested listener interfaces.
 */
public class MediaPlayer {

    /** Called when the end of the file is reached. */
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer player);
    }

    /** Called on a player error; returns true when the error was handled. */
    public interface OnErrorListener {
        boolean onError(MediaPlayer player, int what, int extra);
    }

    /** Called when a seek has finished. */
    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer player);
    }

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();

    /**
     * The speed asked for. It is given to the Android player when playing starts and whenever it
     * changes while playing: a speed set on a paused Android player would start it.
     */
    private float speed = 1.0f;

    public MediaPlayer(Context context) {
    }

    /** PlaybackParams, and so speed control, exist from Android 6.0 on. */
    public boolean isPrestoLibraryInstalled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
        if (player.isPlaying()) {
            applySpeed();
        }
    }

    public float getCurrentSpeedMultiplier() {
        return speed;
    }

    private void applySpeed() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void setWakeMode(Context context, int mode) {
        player.setWakeMode(context, mode);
    }

    public void prepare() throws IOException {
        player.prepare();
    }

    public void start() {
        player.start();
        applySpeed();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                listener.onSeekComplete(MediaPlayer.this);
            }
        });
    }
}
