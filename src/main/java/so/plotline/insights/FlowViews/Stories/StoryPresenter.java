/*
 * Shows a group's stories full screen as a DialogFragment. show finds the group in the static
 * storyGroups map, filling it from the stored widgets in the background when the story is missing.
 * It then picks the story and its starting slide, and open creates the fragment with that state.
 * Each showSlide call rebuilds the progress bars, replaces the child fragment with a StoryFragment
 * for the slide, saves progress and sends a show event. Non-video slides advance on a 5 s animator
 * held in timer, video slides advance through onVideoDepth, and the slide drives paging and
 * pausing through the listener methods.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Database.StoryViewDataLoadTask;
import so.plotline.insights.Database.StoryViewUpdateTask;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Track;

/**
 * The full-screen story viewer. It shows one StoryFragment slide at a time with a progress bar per
 * slide of the current story, moves on when a slide's time or video ends, goes on through the
 * group's later stories and closes after the last one. Each slide shown is saved as the story's
 * progress.
 */
public class StoryPresenter extends DialogFragment implements StoryDialogListener, VideoDepthCallback {

    /**
     * The animator fills the current bar from 0 to 1000 over this time.
     */
    public static final long SLIDE_DURATION_MS = 5000;

    // Story groups shown by a StoriesView, by the id of each of their stories
    public static final Map<String, WidgetData> storyGroups = new ConcurrentHashMap<>();

    public WidgetData widgetData;
    /**
     * These index the group's stories and the current story's slides; currentStory and
     * currentSlide assume both are in range.
     */
    public int storyIndex, slideIndex;
    /**
     * Survives a timer restart: onSlideLoaded pauses a fresh animator when this is set, and
     * showSlide clears it.
     */
    public boolean paused;
    /**
     * The running slide animator, or null. The end listener compares against it, so only the
     * current timer can advance.
     */
    public Animator timer;
    public LinearLayout progressBars;
    /**
     * The child fragment transaction replaces into the view with this id.
     */
    public int containerId;

    /**
     * Every story id of the group maps to the same WidgetData, so any story can find its siblings;
     * registering an id again replaces its earlier group.
     */
    public static void register(WidgetData widgetData) {
        for (Story story : widgetData.storyGroup.stories) {
            storyGroups.put(story.storyId, widgetData);
        }
    }

    /**
     * Opens the viewer over the resumed activity at the story, at slideId when given, else at the
     * story's first unseen slide (its first slide once all were seen).
     */
    public static void show(Context context, String storyId, String slideId) {
        WidgetData widgetData = storyGroups.get(storyId);
        if (widgetData == null) {
            // Not shown by a StoriesView yet: look for its group in the stored widgets
            TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Runs off the main thread because it queries the database.
                    registerStoredGroups(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    // Calls show again now that the group may be registered; if the story is still
                    // missing it only logs, so it cannot loop.
                    if (storyGroups.containsKey(storyId)) {
                        show(context, storyId, slideId);
                    } else {
                        DebugHelper.log("Story not found: " + storyId);
                    }
                }
            });
            return;
        }
        // A context with no activity behind it is replaced by null before the resumed-activity
        // lookup.
        Context activityContext = null;
        if (Track.findActivity(context) != null) {
            activityContext = context;
        }
        Activity activity = Track.getResumedActivity(activityContext);
        // A DialogFragment needs a support fragment manager, which only a FragmentActivity
        // provides.
        if (!(activity instanceof FragmentActivity)) {
            DebugHelper.log("Stories need a resumed FragmentActivity");
            return;
        }
        List<Story> stories = widgetData.storyGroup.stories;
        int storyIndex = 0;
        // The last match wins; an id missing from the list leaves index 0, the group's first
        // story.
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i).storyId.equals(storyId)) {
                storyIndex = i;
            }
        }
        Story story = stories.get(storyIndex);
        // A story with no slides opens nothing, since currentSlide would index an empty list.
        if (story.slides.isEmpty()) return;
        final int index = storyIndex;
        if (slideId != null) {
            // An unknown slideId falls back to the first slide.
            int slideIndex = 0;
            for (int i = 0; i < story.slides.size(); i++) {
                if (slideId.equals(story.slides.get(i).id)) {
                    slideIndex = i;
                }
            }
            open((FragmentActivity) activity, widgetData, index, slideIndex);
        } else {
            // Reads the saved progress of this story only, then chooses the slide in the callback.
            TaskExecutor.execute(new StoryViewDataLoadTask(Collections.singletonList(story), storyViewData -> {
                try {
                    // The slide after the last one seen, or the first once all were seen
                    Integer last = storyViewData.get(story.storyId);
                    int next = 0;
                    // Example: with 4 slides and slide 1 seen last, it opens slide 2; with slide 3
                    // seen last, 4 is not below 4, so it opens slide 0.
                    if (last != null && last + 1 < story.slides.size()) {
                        next = last + 1;
                    }
                    open((FragmentActivity) activity, widgetData, index, next);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }));
        }
    }

    // Registers the STORIES widgets stored in widget_data (off the main thread)
    public static void registerStoredGroups(Context context) {
        // Makes sure the database is ready before the query. A single catch wraps the whole scan,
        // so one unparsable row ends it.
        Plotline.getInstance().initializeDb(context);
        // try-with-resources closes the cursor even when parsing throws.
        try (Cursor cursor = Plotline.getInstance().getDb().query("SELECT widgetData FROM widget_data", null)) {
            while (cursor.moveToNext()) {
                JSONArray widgets = new JSONArray(cursor.getString(0));
                for (int i = 0; i < widgets.length(); i++) {
                    WidgetData widget = new WidgetData(widgets.getJSONObject(i));
                    // Only STORIES widgets are registered; other widgets in the same row are
                    // skipped.
                    if ("STORIES".equals(widget.type)) {
                        register(widget);
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The state is set in fields, not arguments, which is why onCreateView closes an instance the
     * system recreates.
     */
    public static void open(FragmentActivity activity, WidgetData widgetData, int storyIndex, int slideIndex) {
        StoryPresenter presenter = new StoryPresenter();
        presenter.widgetData = widgetData;
        presenter.storyIndex = storyIndex;
        presenter.slideIndex = slideIndex;
        presenter.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The fixed tag names this viewer in the activity's fragment manager.
        presenter.show(activity.getSupportFragmentManager(), "plotline_story_presenter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system without its stories: close
        if (widgetData == null) {
            // Returning null gives no view, so onViewCreated never calls showSlide on empty
            // fields.
            dismissAllowingStateLoss();
            return null;
        }
        Context context = inflater.getContext();
        int margin = (int) DisplayUtils.dpToPx(8);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        FrameLayout slideContainer = new FrameLayout(context);
        // A fresh id per view, so the child transaction targets this container.
        containerId = View.generateViewId();
        slideContainer.setId(containerId);
        root.addView(slideContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        progressBars = new LinearLayout(context);
        // The bars overlay the top of the slide, 8 dp in from the sides and the top.
        FrameLayout.LayoutParams barsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        barsParams.setMargins(margin, margin, margin, 0);
        root.addView(progressBars, barsParams);

        TextView close = new TextView(context);
        close.setText("\u2715");
        close.setTextColor(Color.WHITE);
        close.setTextSize(20);
        close.setPadding(margin, margin, margin, margin);
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        // The close button sits 16 dp down, twice the bars' top margin.
        closeParams.topMargin = margin * 2;
        root.addView(close, closeParams);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first slide is shown only now, because showSlide fills progressBars and the
        // container created above.
        showSlide();
    }

    public final Story currentStory() {
        return widgetData.storyGroup.stories.get(storyIndex);
    }

    public final Slide currentSlide() {
        return currentStory().slides.get(slideIndex);
    }

    public final void showSlide() {
        // Stops the previous slide's timer first, so it cannot advance from the old slide.
        stopTimer();
        paused = false;
        Story story = currentStory();
        Slide slide = currentSlide();

        // One bar per slide of the story: full before the current slide, empty from it on
        progressBars.removeAllViews();
        int gap = (int) DisplayUtils.dpToPx(2);
        for (int i = 0; i < story.slides.size(); i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            // The bars use a 0 to 1000 scale, shared by the animator and onVideoDepth.
            bar.setMax(1000);
            // Example: on slide 2 of 4, bars 0 and 1 are full and bars 2 and 3 are empty.
            bar.setProgress(i < slideIndex ? 1000 : 0);
            // Zero width with weight 1 splits the row evenly among the slides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(gap, 0, gap, 0);
            progressBars.addView(bar, params);
        }

        StoryFragment fragment = StoryFragment.newInstance(slide, this);
        fragment.setStorySettings(widgetData.storyGroup.settings);
        fragment.setStoryDialogListener(this);
        // Replacing the container drops the previous slide's fragment; commitAllowingStateLoss
        // still commits after the state is saved.
        getChildFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();

        // The furthest slide seen is kept, so the story reopens after it
        TaskExecutor.execute(new StoryViewUpdateTask(story.storyId, slideIndex));
        // A show event is sent for every slide displayed, including slides revisited by going
        // back.
        ApiClient.sendEvent(widgetData.widgetId, slide.id, null, widgetData.variantId, "show", "", false, null, null, null, widgetData.trackingData);
    }

    @Override
    public void nextSlide() {
        // The order is the next slide of this story, then the first slide of the next story, then
        // closing.
        if (slideIndex + 1 < currentStory().slides.size()) {
            slideIndex++;
        } else if (storyIndex + 1 < widgetData.storyGroup.stories.size()) {
            storyIndex++;
            slideIndex = 0;
        } else {
            // Returning here keeps showSlide from running on a closed viewer.
            dismissAllowingStateLoss();
            return;
        }
        showSlide();
    }

    /**
     * On a story's first slide this goes to the previous story's first slide; on the group's first
     * slide it restarts that slide.
     */
    @Override
    public void previousSlide() {
        if (slideIndex > 0) {
            slideIndex--;
        } else if (storyIndex > 0) {
            storyIndex--;
        }
        // The slide is always shown again, which restarts its bar and timer, resends the show
        // event and saves progress.
        showSlide();
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        // When no timer runs, as on a video slide or before loading, only the flag is kept;
        // onSlideLoaded applies it later.
        if (timer != null) {
            if (paused) {
                timer.pause();
            } else {
                timer.resume();
            }
        }
    }

    /**
     * Image and Lottie slides run for SLIDE_DURATION_MS once loaded; video slides follow playback.
     */
    @Override
    public void onSlideLoaded() {
        // Video slides get no timer; onVideoDepth moves their bar.
        if ("VIDEO".equals(currentSlide().type)) return;
        stopTimer();
        // Animates the current slide's bar through its progress property.
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBars.getChildAt(slideIndex), "progress", 0, 1000);
        animator.setDuration(SLIDE_DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A stopped timer is no longer the current one
                if (animation == timer) {
                    nextSlide();
                }
            }
        });
        // Set before start, so the end check in the listener matches this animator.
        timer = animator;
        animator.start();
        if (paused) {
            // Started and then paused at 0, so a slide that loads while held stays frozen.
            animator.pause();
        }
    }

    public final void stopTimer() {
        Animator animator = timer;
        timer = null;
        if (animator != null) {
            // cancel ends the animator, but timer is already null, so the end listener does not
            // advance.
            animator.cancel();
        }
    }

    @Override
    public void onSlideLoadFailed() {
        // A slide that fails to load is skipped; if the last slide fails, nextSlide closes the
        // viewer.
        nextSlide();
    }

    // Video progress follows playback, so buffering needs nothing here
    @Override
    public void onVideoLoadingStarted() {
    }

    @Override
    public void onVideoLoadingFinished() {
    }

    @Override
    public void onVideoDepth(String slideId, int positionMs, int durationMs) {
        // Ignores reports from a slide that is no longer current, and a duration of 0, which would
        // divide by zero.
        if (!Objects.equals(currentSlide().id, slideId) || durationMs <= 0) return;
        ((ProgressBar) progressBars.getChildAt(slideIndex)).setProgress((int) (1000L * positionMs / durationMs));
        // Example: 3000 of 12000 ms sets progress 250; reaching the duration advances.
        if (positionMs >= durationMs) {
            nextSlide();
        }
    }

    /**
     * A canvas element was clicked: its effect runs as in PlotlineWidget, END and REDIRECTANDEND
     * close the viewer, and the click is sent for the slide.
     */
    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform) {
        // With no effect nothing runs and no click event is sent.
        if (effect == null) return;
        boolean isEnding = effect.equals("END") || effect.equals("REDIRECTANDEND");
        // Platform-bound effects run only when the platform is ANDROID.
        boolean android = "ANDROID".equals(platform);
        String ctaLink = null;
        try {
            Activity activity = requireActivity();
            // Redirects open the target as a URI with ACTION_VIEW.
            if ((effect.equals("REDIRECT") || effect.equals("REDIRECTANDEND")) && target != null && android) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            } else if (target != null) {
                switch (effect) {
                    case "CALLBACK":
                        if (android && Plotline.getInstance().getPlotlineRedirectListener() != null) {
                            // The target is a JSON object whose values are read with getString
                            // into a string map.
                            JSONObject payload = new JSONObject(target);
                            HashMap<String, String> parsed = new HashMap<>();
                            for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
                                String key = it.next();
                                parsed.put(key, payload.getString(key));
                            }
                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(parsed);
                        }
                        break;
                    case "IDENTIFY_USER":
                        Plotline.identify(new JSONObject(target));
                        break;
                    case "REWARD":
                        if (android) {
                            // REWARD runs nothing here; its target is sent as the event's CTA
                            // link.
                            ctaLink = target;
                        }
                        break;
                    case "REQUEST_PUSH_PERMISSION":
                        PlotlinePush.requestPushPermission(activity);
                        break;
                    case "REDIRECT_TO_SETTINGS":
                        PlotlinePush.redirectToSettings(activity);
                        break;
                    case "COPY_TEXT":
                        JSONObject copy = new JSONObject(target);
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Needs the copyText and copyToast keys; a missing key throws into the
                        // catch, which skips the toast.
                        clipboard.setPrimaryClip(ClipData.newPlainText("Plotline", copy.getString("copyText")));
                        Toast.makeText(activity, copy.getString("copyToast"), Toast.LENGTH_LONG).show();
                        break;
                    case "TRACK_EVENT":
                        JSONObject track = new JSONObject(target);
                        // The properties key is optional; an empty object is sent when it is
                        // absent.
                        Plotline.track(track.getString("eventName"), track.has("properties") ? track.getJSONObject("properties") : new JSONObject());
                        break;
                }
            }
        } catch (Exception e) {
            // A failing effect is only logged, and the click event below is still sent.
            DebugHelper.logException(e);
        }
        // Sent after the effect runs, with isEnding marking the effects that close the viewer.
        ApiClient.sendEvent(widgetData.widgetId, stepId, null, widgetData.variantId, "click", action, isEnding, ctaLink, effect, target, widgetData.trackingData);
        if (isEnding) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the timer so it cannot call nextSlide once the views are gone.
        stopTimer();
        super.onDestroyView();
    }
}
