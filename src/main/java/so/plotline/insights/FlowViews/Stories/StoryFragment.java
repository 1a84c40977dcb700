/*
 * Shows one story slide as a fragment: onCreateView picks a layout from the slide type, shows a
 * loader, and loads an image through Glide, a Lottie animation through LottieHelper, or a video
 * fetched by CanvasHelper.VideoDownloadTask, which calls back into onVideoReady or onVideoError.
 * Load results go to storyDialogListener, and each successful load path ends in markReady. When
 * the slide has canvas elements, the view is wrapped in an OverlayView. The elements are added
 * only once both their resources and the slide media have finished, and pendingCallback bridges
 * whichever finishes first. storySettings must be set before onCreateView, which reads its loader
 * and video options.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.Overlay.OverlayView;
import so.plotline.insights.FlowViews.StoryVideoView;
import so.plotline.insights.Helpers.CanvasHelper;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieHelper;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.MediaConfig;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskExecutor;

public class StoryFragment extends Fragment implements StoryVideoCallback {

    /**
     * Receives slide load results, video buffering changes and overlay actions; each call site
     * checks it for null, so events are dropped while it is unset.
     */
    public StoryDialogListener storyDialogListener;

    /**
     * Passed to the StoryVideoView this fragment creates; it is kept only as a field, not in the
     * arguments Bundle.
     */
    public VideoDepthCallback videoDepthCallback;

    /**
     * Defaults to a fresh StorySettings so onCreateView can read loader options even if
     * setStorySettings is never called.
     */
    public StorySettings storySettings = new StorySettings();

    public ImageView imageView;
    public LottieAnimationView loaderView, lottieView;
    public StoryVideoView videoView;
    public FrameLayout mediaContainer;
    public Slide slide;
    public Boolean finished = false;
    public OverlayView overlayView;

    /**
     * True once the slide's media has been handled; onCreateView resets it to false for each new
     * view.
     */
    public boolean ready = false;
    /**
     * Holds at most one deferred action, which markReady runs and then clears; a later assignment
     * before that replaces an earlier one.
     */
    public Runnable pendingCallback;

    /**
     * Runs any deferred action once and then clears it, so a second markReady call only sets ready
     * again.
     */
    public final void markReady() {
        ready = true;

        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    /**
     * The URL, type, background color and id go into the arguments Bundle that onCreateView reads,
     * while the Slide object itself is held in the slide field for the media and canvas element
     * checks.
     */
    public static StoryFragment newInstance(Slide slide, VideoDepthCallback videoDepthCallback) {
        StoryFragment storyFragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putString("story_url", slide.getUrl());      //url of resource
        args.putString("slide_type", slide.type);
        args.putString("slide_background_color", slide.backgroundColor);
        args.putString("slide_id", slide.id);

        storyFragment.setArguments(args);
        storyFragment.videoDepthCallback = videoDepthCallback;
        storyFragment.slide = slide;

        return storyFragment;
    }

    public void setStorySettings(StorySettings storySettings) {
        this.storySettings = storySettings;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view loads its media again, so it is not ready until markReady runs for it.
        ready = false;

        // Get the args
        String story_url = getArguments().getString("story_url");
        String slide_type = getArguments().getString("slide_type");
        String slide_background_color = getArguments().getString("slide_background_color");
        String slide_id = getArguments().getString("slide_id");

        View container_view;
        // IMAGE and LOTTIE share one layout; any other type, including a null one, gets the video
        // layout.
        if (slide_type != null && (slide_type.equals("IMAGE") || slide_type.equals("LOTTIE"))) {
            container_view = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);
        } else {
            container_view = inflater.inflate(R.layout.plotline_story_video_fragment_layout, container, false);
        }

        // Custom background color
        if (ColorHelper.isValidColor(slide_background_color)) {
            // Color.parseColor runs only after ColorHelper.isValidColor accepts the string;
            // otherwise the layout's own background stays.
            container_view.setBackgroundColor(Color.parseColor(slide_background_color));
        }

        loaderView = container_view.findViewById(R.id.story_loader);
        // The loader is set up only when storySettings names an animation. It then loops forever,
        // sized loaderSize dp square and centered, until a load callback hides it.
        if (!storySettings.loaderAnimation.isEmpty()) {
            loaderView.setRepeatCount(ValueAnimator.INFINITE);
            LottieHelper.loadAnimation(getContext(), loaderView, storySettings.loaderAnimation);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) DisplayUtils.dpToPx(storySettings.loaderSize),
                    (int) DisplayUtils.dpToPx(storySettings.loaderSize));
            param.gravity = Gravity.CENTER;
            loaderView.setLayoutParams(param);
            loaderView.playAnimation();
        }

        if (slide_type != null && slide_type.equals("LOTTIE")) {
            lottieView = container_view.findViewById(R.id.story_lottie);

            // With no media, nothing is loaded here, so this path never reaches markReady.
            if (slide != null && slide.hasMedia()) {
                lottieView.setVisibility(View.VISIBLE);
                lottieView.setRepeatCount(ValueAnimator.INFINITE);

                // The first callback runs after the animation loads: it hides the loader, starts
                // playback, reports the slide loaded and marks it ready.
                LottieHelper.loadAnimationWithCallback(getContext(), lottieView, story_url, () -> {
                    try {
                        loaderView.setVisibility(View.GONE);
                        lottieView.playAnimation();
                        if (storyDialogListener != null) {
                            storyDialogListener.onSlideLoaded();
                        }
                        markReady();
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                }, () -> {
                    // A file that fails to load moves on, as a failed video does
                    if (storyDialogListener != null) {
                        storyDialogListener.onSlideLoadFailed();
                    }
                });
            }
        } else if (slide_type != null && slide_type.equals("IMAGE")) {
            imageView = container_view.findViewById(R.id.story_image);
            // The image starts fully transparent and fades to opaque over 300 ms in
            // onResourceReady.
            imageView.setAlpha(0f);

            Glide.with(this)
                    .load(story_url)
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                loaderView.setVisibility(View.GONE);
                                if (storyDialogListener != null) {
                                    storyDialogListener.onSlideLoaded();
                                }
                                markReady();
                            } catch (Exception ex) {
                                DebugHelper.logException(ex);
                            }

                            // Returning false lets Glide continue its normal failure handling for
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                if (storyDialogListener != null) {
                                    storyDialogListener.onSlideLoaded();
                                }
                                loaderView.setVisibility(View.GONE);
                                imageView.animate().alpha(1f).setDuration(300).start();
                                markReady();
                            } catch (Exception ex) {
                                DebugHelper.logException(ex);
                            }
                            // Returning false lets Glide set the drawable on imageView as usual.
                            return false;
                        }
                    })
                    .into(imageView);
        } else if (slide_type != null && slide_type.equals("VIDEO")) {
            mediaContainer = container_view.findViewById(R.id.media_container);

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            param.gravity = Gravity.CENTER;
            // The video view is created here but only added to mediaContainer in onVideoReady,
            // once a source is available.
            videoView = new StoryVideoView(getContext(), null, false, false, videoDepthCallback, null, storySettings);
            videoView.setSlideId(slide_id);
            videoView.setLayoutParams(param);

            // These callbacks only toggle the loader and forward buffering state; readiness comes
            // from onVideoReady.
            videoView.setVideoStatusListener(new StoryVideoView.StoryVideoStatusListener() {
                @Override
                public void onLoadingStarted() {
                    try {
                        if (storyDialogListener != null) {
                            storyDialogListener.onVideoLoadingStarted();
                        }

                        loaderView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                }
                @Override
                public void onLoadingFinished() {
                    try {
                        if (storyDialogListener != null) {
                            storyDialogListener.onVideoLoadingFinished();
                        }

                        loaderView.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                }
            });

            try {
                // The download task reports back through this fragment's StoryVideoCallback
                // methods, onVideoReady or onVideoError.
                TaskExecutor.execute(new CanvasHelper.VideoDownloadTask(getContext(), story_url, this));
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }

        }
        // The touch listener goes on the inner container, even when that container is later
        // wrapped in an overlay.
        container_view.setOnTouchListener(new StoryTouchListener(this, slide_type));

        if (slide != null && slide.canvasElements != null && !slide.canvasElements.isEmpty()) {
            overlayView = OverlayView.wrap(container_view);

            // If wrapping fails, the plain container is returned and the canvas element resources
            // are never loaded.
            if (overlayView == null) {
                return container_view;
            }

            // A minimal FlowStep carrying only the slide id identifies this slide to the overlay
            // and the resource loader.
            FlowStep stepConfig = new FlowStep();
            stepConfig.id = slide.id;
            overlayView.setFlowStep(stepConfig);
            overlayView.setActionListener(new FlowManager.ActionListener() {
                @Override
                public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                    if (storyDialogListener != null) {
                        storyDialogListener.onAction(stepId, action, effect, target, platform);
                    }
                }
            });

            // Load the canvas element resources; the elements are added once the slide is ready
            CanvasHelper.loadResources(getContext(), slide, stepConfig, new CanvasHelper.CanvasListener() {
                @Override
                public void onLoaded() {
                    // Whichever of resource loading and media loading finishes last triggers the
                    // add. For example, if resources finish at 200 ms and the image at 500 ms, the
                    // stored action runs inside markReady at 500 ms.
                    if (ready) {
                        addCanvasElements();
                    } else {
                        pendingCallback = () -> addCanvasElements();
                    }
                }

                @Override
                public void onFailed(String reason) {
                    DebugHelper.log("Failed to load canvasElements resources for slide " + slide.id + ": " + reason);

                    // Elements are still added when their resources failed, using the same ready
                    // check.
                    if (ready) {
                        addCanvasElements();
                    } else {
                        pendingCallback = () -> addCanvasElements();
                    }
                }
            });

            // The overlay, which wraps container_view, becomes the fragment's root view.
            return overlayView;
        }

        return container_view;
    }

    /**
     * Does nothing without an overlay or canvas elements.
     */
    public final void addCanvasElements() {
        if (overlayView != null && slide != null && slide.canvasElements != null) {
            // Posting queues the additions on the overlay's UI thread instead of running them
            // inside the caller's callback.
            overlayView.post(() -> {
                for (CanvasElement element : slide.canvasElements) {
                    overlayView.addCanvasElement(element);
                }
            });
        }
    }

    public void setStoryDialogListener(StoryDialogListener listener) {
        storyDialogListener = listener;
    }

    @Override
    public void onVideoReady(String filePath, int height, int width) {
        // A null or empty path skips setting the source, but the view is still added, started and
        // marked ready.
        try {
            if (filePath != null && !filePath.isEmpty()) {
                loaderView.setVisibility(View.GONE);
                videoView.setHeightVideo(height);
                videoView.setWidthVideo(width);
                if (storyDialogListener != null) {
                    storyDialogListener.onSlideLoaded();
                }

                // A remote path is given to the view as a parsed URI; anything else is treated as
                // a local file path from the download.
                if (MediaConfig.isRemoteUrl(filePath)) {
                    videoView.setVideoURI(Uri.parse(filePath));
                } else {
                    File file = new File(filePath);
                    videoView.setVideoURI(Uri.fromFile(file));
                }
            }

            // The view joins the layout only here, after its size and source have been set.
            mediaContainer.addView(videoView);
            videoView.startPlayback();
            // Marking ready here lets any canvas elements waiting in pendingCallback appear over
            // the video.
            markReady();
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    @Override
    public void onVideoError(Exception ex) {
        try {
            // Failure is reported as onSlideLoadFailed, as on the Lottie failure path, and ready
            // is not set.
            if (storyDialogListener != null) {
                storyDialogListener.onSlideLoadFailed();
            }

            DebugHelper.log(ex.getMessage());
        } catch (Exception e) {
            DebugHelper.logException(ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the looping Lottie animation when the view goes away; lottieView is only set for
        // LOTTIE slides.
        if (lottieView != null) {
            lottieView.cancelAnimation();
        }
    }

}
