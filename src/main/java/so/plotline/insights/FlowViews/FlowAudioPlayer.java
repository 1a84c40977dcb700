/*
 * Plays the step's sound once through a MediaPlayer prepared in the background: play starts
 * preparation and playback begins when it is ready, while completion, an error or a failed setup
 * all call stop, which releases the player so play can run again.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

/**
 * Plays the step's sound (a URL or file path) once. A step without a sound plays nothing.
 */
public class FlowAudioPlayer {
    public final Context context;
    public final String sound;
    public MediaPlayer mediaPlayer;
    // True from play() until the sound ends or stop() is called.
    public boolean isPlaying = false;

    public FlowAudioPlayer(Activity activity, FlowStep step) {
        context = activity.getApplicationContext();
        sound = step.sound;
    }

    public void play() {
        if (sound == null || sound.isEmpty() || isPlaying) return;
        try {
            // Set before preparation so calls to play while the sound loads are ignored.
            isPlaying = true;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(sound));
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(mp -> stop());
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stop();
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DebugHelper.logException(e);
            stop();
        }
    }

    public void stop() {
        isPlaying = false;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Nulled so a later stop does not release the same player twice.
        mediaPlayer = null;
    }
}
