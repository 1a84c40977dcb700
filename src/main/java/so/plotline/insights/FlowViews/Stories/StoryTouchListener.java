/*
 * Each gesture's ACTION_DOWN records its time and pauses the story through the fragment's
 * storyDialogListener, and also pauses the fragment's videoView on VIDEO slides. ACTION_UP resumes
 * both and then picks a slide by how long the press lasted and where it ended. ACTION_CANCEL only
 * resumes. While the fragment has no dialog listener, no events are consumed.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Holding a slide pauses it; a short tap on the left third goes to the previous slide, anywhere
 * else to the next one. Video slides also pause their playback.
 */
public class StoryTouchListener implements View.OnTouchListener {

    public final StoryFragment fragment;
    public final String slideType;
    public long downTime;

    public StoryTouchListener(StoryFragment fragment, String slideType) {
        this.fragment = fragment;
        this.slideType = slideType;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        StoryDialogListener listener = fragment.storyDialogListener;
        // Returning false leaves the event to the view's own handling, so nothing pauses or
        // navigates.
        if (listener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                setPaused(listener, true);
                // Consuming the down event keeps the rest of the gesture, including its UP or
                // CANCEL, coming to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                setPaused(listener, false);
                // A press held past the long-press timeout was a hold, so it only resumes and does
                // not change slide.
                if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    // For example, on a 900 px wide view a tap at x = 250 goes back, while one at
                    // x = 300 goes forward.
                    if (event.getX() < v.getWidth() / 3f) {
                        listener.previousSlide();
                    } else {
                        listener.nextSlide();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPaused(listener, false);
                return true;
        }
        return false;
    }

    /**
     * The dialog listener is always updated; the player is only touched for VIDEO slides that have
     * a video view.
     */
    public final void setPaused(StoryDialogListener listener, boolean paused) {
        listener.setPaused(paused);
        if ("VIDEO".equals(slideType) && fragment.videoView != null) {
            if (paused) {
                fragment.videoView.pause();
            } else {
                fragment.videoView.start();
            }
        }
    }
}
