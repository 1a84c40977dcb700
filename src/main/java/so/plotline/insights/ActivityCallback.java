package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

/**
 * Activity lifecycle callback which tracks activities' foreground/background state.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /** List of callbacks to run when activity is resumed */
    public List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();
    /** List of callbacks to run when activity is paused */
    public List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();
    /** List of Callbacks to run on session end */
    public List<WeakReference<Runnable>> sessionEndCallbacks = new CopyOnWriteArrayList<>();
    /** Current activity instance */
    public Activity currentActivity;
    /** The back-press callback added on the last resume; removed before the next one is added */
    public OnBackPressedCallback backPressedCallback;

    /**
     * Orientation seen on the last configuration change; Configuration.ORIENTATION_UNDEFINED means
     * none recorded yet, so the first change only stores a value and is not treated as a rotation.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    /* Session tracking variables and methods */
    // Number of activities that are currently started
    public int startedActivityCount = 0;
    // Whether the session has ended; true until the first activity starts
    public boolean isSessionStale = true;
    /**
     * Delayed session-end task posted when the last started activity stops; null when nothing is
     * pending. onActivityStarted clears it.
     */
    public Runnable pendingSessionEndTask = null;

    /**
     * Attaches a resume callback
     * @param resumeCallback Resume interface to attach
     */
    public void addResumeCallback(WeakReference<Runnable> resumeCallback) {
        try {
            resumeCallbacks.add(resumeCallback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Removes a previously attached resume callback
     * @param resumeCallback Resume callback to remove
     */
    public void removeResumeCallback(WeakReference<Runnable> resumeCallback) {
        try {
            resumeCallbacks.remove(resumeCallback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Adds a new pause callback
     * @param pauseCallback Pause callback to add
     */
    public void addPauseCallback(WeakReference<Runnable> pauseCallback) {
        try {
            pauseCallbacks.add(pauseCallback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Removes a previously added pause callback
     * @param pauseCallback Pause callback to remove
     */
    public void removePauseCallback(WeakReference<Runnable> pauseCallback) {
        try {
            pauseCallbacks.remove(pauseCallback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Adds a new session end callback
     * @param sessionEndCallback session end callback to add
     */
    public void addSessionEndCallback(WeakReference<Runnable> sessionEndCallback) {
        try {
            sessionEndCallbacks.add(sessionEndCallback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Removes a previously added session end callback
     * @param sessionEndCallback session end callback to remove
     */
    public void removeSessionEndCallback(WeakReference<Runnable> sessionEndCallback) {
        try {
            sessionEndCallbacks.remove(sessionEndCallback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Handle resume lifecycle event
     * @param activity Activity that was just resumed
     */
    public void trackActivityResume(Activity activity) {
        try {
            // Assigned before the null check, so a null argument also clears the stored activity.
            currentActivity = activity;
            if (currentActivity == null) return;
            BreadcrumbLogger.logScreen(activity.getLocalClassName());
            if (Plotline.getInstance().getFramework().equals("NATIVE"))
                Plotline.trackPage(activity.getLocalClassName()); // implicit track current page
            else if (!Plotline.getInstance().getCurrentPage().isEmpty())
                Plotline.trackPage(Plotline.getInstance().getCurrentPage()); // track current page
            FlowManager.attachFocusListener(activity);
            DebugHelper.log("Activity onResume:" + activity.getLocalClassName());
            // A new back-press callback replaces the last one on every resume of a FragmentActivity
            // unless the listener is disabled in Plotline settings.
            if (currentActivity instanceof FragmentActivity && !Plotline.getInstance().getShouldDisableBackPressedListener()) {
                final FragmentActivity fragmentActivity = (FragmentActivity) activity;
                if (backPressedCallback != null) {
                    backPressedCallback.remove();
                }
                fragmentActivity.getOnBackPressedDispatcher().addCallback(
                        backPressedCallback = new OnBackPressedCallback(true) {
                            @Override
                            public void handleOnBackPressed() {
                                // Back press is swallowed only while a study is shown and
                                // passthrough is turned off; otherwise it goes on to the system.
                                boolean preventPassthrough = !Plotline.getInstance().getShouldPassthroughBackClicked()
                                        && Plotline.getInstance().getStudyShown();

                                trackCurrentScreen();

                                // Disable the callback during the onBackPressed call, this enables us
                                // to pass back press action to system.
                                boolean shouldPassBackPressToSystem = (!preventPassthrough);

                                // Must be disabled before calling onBackPressed, or the dispatcher
                                // would route the press back into this callback instead of the
                                // system.
                                setEnabled(false);
                                try {
                                    if (shouldPassBackPressToSystem)
                                        fragmentActivity.onBackPressed();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }

                                // Bound to the calling thread's looper. Back presses arrive on the
                                // main thread, so re-enabling runs there after 200ms.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    try {
                                        setEnabled(true);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }, 200);
                            }
                        }
                );
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reports an action on the open flow dialog, if it is showing, for the current step. Called on
     * back press, rotation and pause.
     */
    public static void trackCurrentScreen() {
        try {
            if (FlowManager.getInstance().currentDialog != null && FlowManager.getInstance().currentDialog.isShowing()) {
                FlowManager.getInstance().currentDialog.onAction(FlowManager.getCurrentStepId(), null, null, null, null, true, true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns the current activity instance
     * @return current activity
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns a new list that is empty when there is no current FragmentActivity or the lookup
     * throws, never null.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        try {
            if (currentActivity != null && currentActivity instanceof FragmentActivity)
                fragments.addAll(((FragmentActivity) currentActivity).getSupportFragmentManager().getFragments());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return fragments;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            // Counts started activities across the whole app. Session start and end are derived
            // from this reaching or leaving zero.
            startedActivityCount++;
            // Since an activity just started, it can't be stale anymore.
            if (isSessionStale) {
                isSessionStale = false;
            }

            // Cancels a session end that was scheduled by a stop within the last 200ms. Switching
            // between activities therefore keeps one session.
            if (pendingSessionEndTask != null) {
                // There was a pending task to detect session end, remove it since an app activity
                // was just launched.
                activity.getWindow().getDecorView().removeCallbacks(pendingSessionEndTask);
                pendingSessionEndTask = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        try {
            int configOrientation = newConfig.orientation;
            // Fires only on a real orientation change, for example 1 to 2, not on other
            // configuration changes that keep the same orientation.
            if (lastOrientation != Configuration.ORIENTATION_UNDEFINED && configOrientation != lastOrientation) {
                trackCurrentScreen();
            }
            lastOrientation = configOrientation;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Push activities are ignored for resume and pause so they never become the current
        // activity or run callbacks. Start and stop still count them.
        if (activity instanceof PlotlinePushActivity) {
            return;
        }
        trackActivityResume(activity);
        try {
            // CopyOnWriteArrayList lets callbacks add or remove entries while this loop runs. An
            // exception from one callback skips the remaining ones.
            for (WeakReference<Runnable> resumeCallback : resumeCallbacks) {
                final Runnable resumer = resumeCallback.get();
                // null once the referent has been garbage collected
                if (resumer != null)
                    resumer.run();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity) {
            return;
        }
        try {
            final FlowStep currentFlowStep = FlowManager.getInstance().currentFlowStep;
            // A flow step with index -1 suppresses the screen action on pause; having no current
            // step does not.
            if (currentFlowStep == null || !currentFlowStep.index.equals(-1))
                trackCurrentScreen();

            // Stops any running element search, since the paused activity's views should no longer
            // be scanned.
            if (Plotline.getInstance().getElementSearchTask() != null) {
                Plotline.getInstance().getElementSearchTask().setStopped(true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        try {
            for (WeakReference<Runnable> pauseCallback : pauseCallbacks) {
                final Runnable pauser = pauseCallback.get();
                // null once the referent has been garbage collected
                if (pauser != null)
                    pauser.run();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            // Decrement and test together: only the stop that brings the count from 1 to 0
            // schedules session end.
            if (--startedActivityCount == 0) {
                // No started activity is left. End the session after a 200ms delay on the main
                // thread, unless another activity starts in the meantime and cancels this task.
                pendingSessionEndTask = () -> {
                    try {
                        isSessionStale = true;
                        onSessionEnd();
                    } catch (Exception e) {
                    }
                };
                // Posted on the stopped activity's decor view, so it runs on the main thread after
                // 200ms unless removed first.
                activity.getWindow().getDecorView().postDelayed(pendingSessionEndTask, 200);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * Resets the session count and flushes queued events before the session-end callbacks run. Any
     * exception silently stops the remaining steps.
     */
    public final void onSessionEnd() {
        try {
            Plotline.getInstance().resetSessionCount();
            if (Plotline.getInstance().getEventsBatchUploader() != null) {
                Plotline.getInstance().getEventsBatchUploader().flush();
            }
            // Run the registered session end callbacks
            for (WeakReference<Runnable> sessionEndCallback : sessionEndCallbacks) {
                final Runnable sessionEnder = sessionEndCallback.get();
                // null once the referent has been garbage collected
                if (sessionEnder != null)
                    sessionEnder.run();
            }
        } catch (Exception e) {
        }
    }
}
