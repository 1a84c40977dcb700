/*
 * The prepared listener applies looping and muting and ends loading, and the info listener maps
 * buffering start and end onto the status listener. The completion listener reports the full
 * duration as the depth. startPlayback signals loading, starts the player and schedules
 * depthReporter on a main-looper handler; it keeps polling every 100 ms until the view is
 * detached. The caller sets slideId before playback so depth reports carry it, and sets the
 * video's size before layout so onMeasure can keep its aspect ratio.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.VideoView;

import so.plotline.insights.FlowViews.Stories.VideoDepthCallback;
import so.plotline.insights.Models.StorySettings;

/**
 * A story slide's video. It reports loading (preparing and buffering) to the status listener and
 * the played position to the depth callback, and keeps the video's aspect ratio inside its box.
 */
public class StoryVideoView extends VideoView {

    public interface StoryVideoStatusListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }

    public VideoDepthCallback depthCallback;
    public StoryVideoStatusListener statusListener;
    /**
     * Passed with every depth report; it stays null until setSlideId is called.
     */
    public String slideId;
    public int heightVideo, widthVideo;
    /**
     * Bound to the main looper, so depth reports and callbacks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Reports the position every 100 ms while playing, until the view is detached
    public final Runnable depthReporter = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                reportDepth(getCurrentPosition());
            }
            // It reposts even while paused, so reporting resumes on its own when playback
            // restarts.
            handler.postDelayed(this, 100);
        }
    };

    public StoryVideoView(Context context, AttributeSet attrs, boolean looping, boolean muted, VideoDepthCallback depthCallback, StoryVideoStatusListener statusListener, StorySettings storySettings) {
        super(context, attrs);
        this.depthCallback = depthCallback;
        this.statusListener = statusListener;
        setOnPreparedListener(mp -> {
            mp.setLooping(looping);
            if (muted) {
                mp.setVolume(0f, 0f);
            }
            if (this.statusListener != null) {
                this.statusListener.onLoadingFinished();
            }
        });
        setOnInfoListener((mp, what, extra) -> {
            if (this.statusListener != null) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    this.statusListener.onLoadingStarted();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    this.statusListener.onLoadingFinished();
                }
            }
            // Returning false marks the info as unhandled, so VideoView's own handling of it still
            // runs.
            return false;
        });
        // Reporting the duration as the position is what makes positionMs equal durationMs on
        // completion.
        setOnCompletionListener(mp -> reportDepth(getDuration()));
    }

    public void setSlideId(String slideId) {
        this.slideId = slideId;
    }

    public void setVideoStatusListener(StoryVideoStatusListener listener) {
        statusListener = listener;
    }

    public void setHeightVideo(int height) {
        heightVideo = height;
    }

    public void setWidthVideo(int width) {
        widthVideo = width;
    }

    /**
     * Starts playing; the loader shows until the player is prepared.
     */
    public void startPlayback() {
        if (statusListener != null) {
            statusListener.onLoadingStarted();
        }
        start();
        // Removing before posting keeps a single reporting chain when startPlayback is called
        // again, rather than doubling the rate.
        handler.removeCallbacks(depthReporter);
        handler.post(depthReporter);
    }

    public final void reportDepth(int position) {
        if (depthCallback != null) {
            depthCallback.onVideoDepth(slideId, position, getDuration());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fit the downloaded video's own aspect ratio inside the space given
        if (widthVideo > 0 && heightVideo > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // The ratios are compared cross-multiplied in long so the products cannot overflow
            // int. For example, a 1080x1080 box with a 1920x1080 video gives 1,166,400 versus
            // 2,073,600, so the height shrinks to 1080*1080/1920 = 607.
            if ((long) width * heightVideo > (long) height * widthVideo) {
                // The box is relatively wider than the video, so the width is narrowed and the
                // full height is kept.
                width = height * widthVideo / heightVideo;
            } else {
                height = width * heightVideo / widthVideo;
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The handler would otherwise keep reposting the reporter after the view is gone.
        handler.removeCallbacks(depthReporter);
    }
}
