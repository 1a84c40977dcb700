/*
 * Plays a looping video that fills the view, with a 32 dp sound toggle in the bottom-right corner.
 * The mute state lives in muted, and applySound pushes it to the button icon and, once the video
 * is prepared, to the captured MediaPlayer. Until the video is prepared, only the icon changes.
 * onLayoutChanged only moves the button's margins.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.AnchorCriteria;

/**
 * The video of a VIDEO node: it loops muted, and the sound button toggles the sound.
 */
public class PipContentView extends FrameLayout {
    public VideoView videoView;
    public ImageView soundButton;
    public MediaPlayer mediaPlayer;
    /**
     * Starts true, so the video plays silent until the first tap.
     */
    public boolean muted = true;

    public PipContentView(Context context, AnchorCriteria node) {
        super(context);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        soundButton = new ImageView(context);
        int size = (int) DisplayUtils.dpToPx(32);
        addView(soundButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
        soundButton.setOnClickListener(v -> {
            muted = !muted;
            applySound();
        });
        // Runs before any player exists, so only the icon is set here; the volume step is skipped
        // while mediaPlayer is null.
        applySound();

        videoView.setOnPreparedListener(mp -> {
            // Kept so that later toggles can reach the volume; it stays null until the video is
            // prepared.
            mediaPlayer = mp;
            mp.setLooping(true);
            // Reapplied because toggles made before preparation only changed the icon.
            applySound();
            videoView.start();
        });
        try {
            // Null or empty content sets no video, so the prepared listener never runs and
            // mediaPlayer stays null.
            if (node.content != null && !node.content.isEmpty()) {
                videoView.setVideoURI(Uri.parse(node.content));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void applySound() {
        soundButton.setImageResource(muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        try {
            if (mediaPlayer != null) {
                // Both channels get the same value: 0 when muted, 1 otherwise.
                float volume = muted ? 0f : 1f;
                mediaPlayer.setVolume(volume, volume);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * isExpanded true is the full-screen state. The sound button keeps clear of the dialog's
     * border in the small window.
     */
    public void onLayoutChanged(boolean isExpanded, int borderWidth) {
        int marginDp = 8;
        if (!isExpanded) {
            // Example: a border of 4 gives 12 dp in the small window; expanded keeps 8 dp.
            marginDp += borderWidth;
        }
        int margin = (int) DisplayUtils.dpToPx(marginDp);
        // The cast holds because the constructor added the button with this FrameLayout's
        // LayoutParams.
        LayoutParams params = (LayoutParams) soundButton.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        soundButton.setLayoutParams(params);
        requestLayout();
    }
}
