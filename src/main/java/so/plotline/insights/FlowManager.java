/*
 * Coordinates how a flow step is shown, acted on and torn down, and manages the floating capture
 * button for test users. showCampaign checks the shared "study shown" flag and claims it. It waits
 * the step's delay, may re-check the flow's user filters off the main thread, then loads
 * resources. showFlowStep records the step as current, finds its anchor view when it needs one,
 * and hands the FlowViewHandle built by presentStepView to a ViewReadyListener. Clicks inside a
 * step come back through a single ActionListener closure, which dismisses the view, runs the
 * chosen effect, releases the flag and reports the click; static fields hold one overlay view, its
 * removal timer and the focus listener.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetView;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowHaptics;
import so.plotline.insights.FlowViews.FlowPipDialog;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.FloaterView;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialogView;
import so.plotline.insights.FlowViews.ModalView.ModalDialogView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.CanvasHelper;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DebugParams;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.RewardManager;
import so.plotline.insights.Helpers.UserTestHelper;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Modal.PlotlineLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.HapticConfig;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Database.UserFilterEvaluator;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Hosts shared utility functions and the primary one being showCampaign()
 */

public class FlowManager {

    /**
     * Main-thread handler shared by the overlay timer and by effects that post work. It is static
     * so removeOverlay can cancel what showOverlay queued.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null once attachFocusListener has run on API 18 or later. From then on
     * attachFocusListener skips the direct floating-button show and leaves reshowing to this
     * listener.
     */
    public static ViewTreeObserver.OnWindowFocusChangeListener sWindowFocusListener;
    /**
     * Pending auto-removal of the overlay; null when no timer is queued.
     */
    public static Runnable sOverlayRunnable = null;

    /**
     * The overlay view and the parent it sits in are set and cleared together. removeOverlay
     * detaches the view only when both are present.
     */
    public static View sDisabledTapView;
    public static ViewGroup sDisabledTapParentView;

    /**
     * Handle of the step view on screen. The action listener dismisses it when an accepted action
     * asks for dismissal.
     */
    public FlowViewHandle currentDialog = null;
    /**
     * Cancelled on every accepted action, so an auto-dismiss cannot fire after the user has
     * already acted.
     */
    public DelayedTask autoDismissTask = null;

    /**
     * Set by showFlowStep before positioning starts. getCurrentStepId reads it so that clicks
     * coming from an older step can be ignored.
     */
    public FlowStep currentFlowStep = null;

    /**
     * Reset to null at the start of every showCampaign call that gets past the flag check.
     */
    public RectF targetRect = null;


    public float offsetX = 0, offsetY = 0;

    /**
     * Replaces any tracked overlay, removing the old view from its parent, then schedules removal
     * of the new one.
     */
    public static void showOverlay(View disabledTapView, ViewGroup disabledTapParentView) {
        // Detaches any earlier overlay and cancels its timer first. The new view is only recorded
        // here, so the caller must already have added it to the parent.
        removeOverlay();
        sDisabledTapView = disabledTapView;
        sDisabledTapParentView = disabledTapParentView;
        // The overlay is removed automatically after 3000 ms if nothing else removes it first;
        // removeOverlay above cancels any earlier timer so only one is ever pending.
        sOverlayRunnable = () -> removeOverlay();
        mainHandler.postDelayed(sOverlayRunnable, 3000);
    }

    /**
     * Cancels the timer, then detaches the tracked view. A failed removal is logged, and the
     * references are dropped anyway, so a second call does nothing.
     */
    public static void removeOverlay() {
        if (sOverlayRunnable != null) {
            mainHandler.removeCallbacks(sOverlayRunnable);
            sOverlayRunnable = null;
        }

        if (sDisabledTapView != null && sDisabledTapParentView != null) {
            try {
                sDisabledTapParentView.removeView(sDisabledTapView);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

        }

        sDisabledTapView = null;
        sDisabledTapParentView = null;
    }

    /**
     * Same as removeOverlay, except the view stays attached to its parent; only the timer and the
     * two references are dropped.
     */
    public static void clearOverlay() {
        if (sOverlayRunnable != null) {
            mainHandler.removeCallbacks(sOverlayRunnable);
            sOverlayRunnable = null;
        }

        sDisabledTapView = null;
        sDisabledTapParentView = null;
    }

    /**
     * Created on the first getInstance call and never reset in this class, so all instance fields
     * live as long as the class does.
     */
    public static FlowManager instance;

    /**
     * Set through setLoader and released by dismissLoader.
     */
    public PlotlineLoader loader = null;

    public static FlowManager getInstance() {
        if (instance == null) {
            instance = new FlowManager();
        }
        return instance;
    }

    /**
     * Returns "" when no step is current or the step has no id, so callers comparing step ids
     * never get null.
     */
    public static String getCurrentStepId() {
        FlowStep currentStep = getInstance().currentFlowStep;
        if (currentStep != null && currentStep.id != null) {
            return currentStep.id;
        }

        return "";
    }

    /**
     * Utility function to strip "a:" from the front of the string if it exists.
     */
    public static String stripPrefix(String text) {
        // null gives "". Example: "a:Home" becomes "Home", while "Home" is returned unchanged.
        if (text == null) return "";
        return text.startsWith("a:") ? text.substring(2) : text;
    }

    /**
     * Looks the user id up in the page-capture map. Only a stored value of true marks the user as
     * a test user and attaches the focus listener to the resumed activity. A null map returns
     * early; a non-Boolean value throws a ClassCastException, which is caught and logged.
     */
    public static void checkTestUser(String userId) {
        try {
            JSONObject pageCaptureUsers = Plotline.getInstance().getPageCaptureUsers();
            if (pageCaptureUsers == null) return;

            // First check if the test user ids contains this. If it does and is set to true, set the test user as this user.
            if (pageCaptureUsers.has(userId) && (Boolean) pageCaptureUsers.get(userId)) {
                Plotline.getInstance().setIsTestUser(true);
                attachFocusListener(Plotline.getInstance().getResumedActivity());
            }

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Shows the single floating capture dialog if it is hidden, then restores its expanded or
     * collapsed state. That state is read before the dialog instance is fetched, so it carries
     * over across reshows.
     */
    public static void showFloatingButton(Activity activity) {
        try {
            boolean isExpanded = FloatingButtonDialog.isExpanded();

            final FloatingButtonDialog dialog = FloatingButtonDialog.getInstance(activity);
            if (!dialog.isShowing()) {
                dialog.show();
            }

            if (isExpanded) {
                dialog.expand();
            } else {
                dialog.collapse();
            }

            // A tap dismisses the dialog before the delayed capture, which keeps the dialog out of
            // the screenshot. After the task's delay of 1, a screenshot is taken and the element
            // positions are collected into a ScreenshotPositionsListener.
            dialog.captureButton.setOnClickListener(v -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        TaskExecutor.execute(new DelayedTask(() -> {
                            PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity,
                                    screenshot -> PlotlineInternal.getInstance().getPositionCallback().getAllElements(activity, new ScreenshotPositionsListener(activity, dialog, screenshot)));
                        }, 1));
                    }
            );

            // Shows the current page without its "a:" prefix; the page listener registered next
            // updates the label whenever the page changes.
            TextView screenNameView = dialog.findViewById(R.id.plotlinefloatingbutton_screen_name);
            screenNameView.setText(FlowManager.stripPrefix(Plotline.getInstance().getCurrentPage()));

            Plotline.getInstance().setCurrentPageListener(page -> screenNameView.setText(FlowManager.stripPrefix(page)));


        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Does nothing unless the user is a test user. The floating button is shown directly only
     * while no focus listener exists; after that, each window focus change on the content view
     * reshows it, as long as the user is still a test user.
     */
    public static void attachFocusListener(Activity activity) {
        if (Plotline.getInstance().getIsTestUser()) {
            UserTestHelper.getInstance().start();

            if (sWindowFocusListener == null) {
                showFloatingButton(activity);
            }

            // addOnWindowFocusChangeListener needs API 18. On older versions sWindowFocusListener
            // stays null, so every call shows the button directly instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The listener added on this activity's last resume is replaced, not stacked.
                if (sWindowFocusListener != null) {
                    activity.findViewById(android.R.id.content).getViewTreeObserver().removeOnWindowFocusChangeListener(sWindowFocusListener);
                }
                sWindowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (Plotline.getInstance().getIsTestUser()) {
                            FlowManager.reshowFloatingButton(activity);
                        }
                    }
                };

                activity.findViewById(android.R.id.content).getViewTreeObserver().addOnWindowFocusChangeListener(sWindowFocusListener);
            }
        }
    }

    /**
     * Returns the view that matches viewResId or the selector. It returns null when the activity
     * is null, nothing matches, the view is overlapped, or anything throws. A non-empty fragmentId
     * under the NATIVE framework limits the search to that fragment, then to a dialog fragment of
     * the same class name; otherwise the whole content view is searched.
     */
    public static View findElementInActivity(Activity activity, String fragmentId, String viewResId, ClientElementSelector clientElementSelector) {

        try {
            DebugHelper.log("Finding Element Id: " + viewResId + "with FragmentId: " + fragmentId + "in function getElementInActivity");

            if (activity == null) {
                return null;
            }

            // A null fragmentId is treated as "", which sends the search down the whole-activity
            // branch.
            if (fragmentId == null) {
                fragmentId = "";
            }

            View view = null;
            boolean isDialog = false;

            if (!fragmentId.equals("") && Plotline.getInstance().getFramework().equals("NATIVE")) {
                // A failed fragment search is logged and the overlap check still runs on what was found
                try {
                    for (Fragment f : Plotline.getInstance().getCurrentFragments()) {
                        // A NavHostFragment is replaced by its primary navigation fragment, so the
                        // class-name match hits the screen actually shown, unless the target is
                        // the NavHostFragment itself.
                        if (f instanceof NavHostFragment && !fragmentId.equals("NavHostFragment")) {
                            f = ((NavHostFragment) f).getChildFragmentManager().getPrimaryNavigationFragment();
                        }
                        if (f == null) continue;

                        // Fragments match by simple class name. For example, fragmentId
                        // "CartFragment" matches a fragment of class CartFragment, and the first
                        // visible match that contains the element wins.
                        if (f.getClass().getSimpleName().equals(fragmentId)) {
                            if (f.isVisible() && f.getView() != null) {
                                view = PlotlineUtils.findView(activity, f.getView(), viewResId, clientElementSelector);
                                if (view != null) {
                                    DebugHelper.log("Found element in fragment: " + fragmentId);
                                    break;
                                }
                            }
                        }
                    }

                    // Also search in the current active dialogFragment
                    if (view == null) {
                        DialogFragment dialogFragment = PlotlineInternal.findNativeDialogFragment();
                        if (dialogFragment != null) {
                            if (dialogFragment.getClass().getSimpleName().equals(fragmentId)) {
                                view = PlotlineUtils.findView(activity, dialogFragment.getView(), viewResId, clientElementSelector);
                                // Marks the hit as inside a dialog, which skips the overlap check
                                // below.
                                isDialog = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } else {
                DialogFragment dialogFragment = PlotlineInternal.findNativeDialogFragment();
                // When a native dialog fragment is showing, the content view is searched only if
                // fragment exclusion is disabled or a valid selector is given. Otherwise view
                // stays null.
                if (Plotline.getInstance().getShouldDisableFragmentExclusion() || !PlotlineUtils.isShowing(dialogFragment) || ClientElementSelector.isValid(clientElementSelector))
                    view = PlotlineUtils.findView(activity, activity.findViewById(android.R.id.content), viewResId, clientElementSelector);
            }

            if (view != null && !isDialog) {
                // An element covered by another fragment is treated as not found.
                if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                    boolean overlaps = PlotlineUtils.isOverlapped(view, fragmentId, PlotlineUtils.getAllFragments());
                    if (overlaps) {
                        return null;
                    }
                }
            }

            return view;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Shows one step. It creates the step's audio player and haptics, builds the action listener
     * that handles every click from the step's view, and records the step as current. It then
     * hands off to ViewPositionListener, presents the view at once, or waits for the anchor's
     * position; failures in the last path report a null handle.
     */
    public static void showFlowStep(Activity activity, FlowStep step, StepListener listener, ViewReadyListener viewListener) {

        FlowAudioPlayer audioPlayer = new FlowAudioPlayer(activity, step);
        FlowHaptics haptics = new FlowHaptics(activity, step);

        ActionListener actionListener = new ActionListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                // Null flags default to dismissing without submitting.
                if (shouldDismiss == null) {
                    shouldDismiss = true;
                }

                if (hasSubmit == null) {
                    hasSubmit = false;
                }

                if (!stepId.equals(FlowManager.getCurrentStepId()) && !step.alwaysPresent) {
                    // If the step that the user has clicked is not the current visible flowstep and is not the ever present one, we ignore the action.
                    return;
                }

                // Any accepted action stops a pending auto-dismiss.
                if (getInstance().autoDismissTask != null) {
                    getInstance().autoDismissTask.cancel(true);
                }

                // This dismissal uses the flags as passed in. The auto-action fallback below can
                // change shouldDismiss afterwards, but it does not add or undo this dismissal.
                if (getInstance().currentDialog != null && shouldDismiss) {
                    try {
                        getInstance().currentDialog.dismiss();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }

                // Audio stops and completion haptics play only when the action submits or
                // dismisses.
                if ((hasSubmit || shouldDismiss) && audioPlayer.isPlaying) {
                    audioPlayer.stop();
                }

                if (hasSubmit || shouldDismiss) {
                    haptics.onStepComplete();
                }

                // Flow id and version are read when the click happens, not when the step was
                // shown.
                String flowId = Plotline.getInstance().getFlowStore().currentFlowId;
                String flowStepId = step.id;
                String flowVersion = Plotline.getInstance().getFlowStore().currentFlowVersion;
                String submitReason = null;

                String resolvedEffect = effect;
                // Example: a submit with a null effect and an auto action of END runs the END
                // case, with redirect, platform and both flags taken from the auto action. A
                // missing requireDismiss means dismiss; a missing isDismissed means no submit.
                if (effect == null && hasSubmit) {
                    // No effect given on submit: fall back to the step's auto action.
                    resolvedEffect = step.autoAction.effect;
                    redirect = step.autoAction.target;
                    platform = step.autoAction.platform;
                    shouldDismiss = step.autoAction.requireDismiss != null ? step.autoAction.requireDismiss : true;
                    hasSubmit = step.autoAction.isDismissed != null ? step.autoAction.isDismissed : false;
                }

                if (resolvedEffect != null) {
                    switch (resolvedEffect) {
                        case "END":
                            if (listener != null) {
                                listener.onStepDone(step.id);
                            }
                            break;

                        case "REWARD":
                            // The redirect JSON string becomes the click's submitReason, and its
                            // rewardId is stored on the step so the click event carries it.
                            // Unparsable JSON is logged and leaves rewardId unchanged.
                            if (redirect != null && platform.equals("ANDROID")) {
                                RewardManager.getInstance().onReward(step.reward);
                                submitReason = redirect;

                                try {
                                    JSONObject redirectJson = new JSONObject(redirect);
                                    String rewardId = redirectJson.optString("rewardId");
                                    step.rewardId = rewardId;
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "SKIP":
                            // The redirect is passed to the StepListener as the target page; a
                            // null or empty redirect is ignored.
                            if (redirect != null && !redirect.equals("")) {
                                if (listener != null)
                                    listener.onStepAction(step.id, redirect);
                            }
                            break;

                        case "DISMISS_REWARDS_PAGE_POP":
                            // Returns before the flag reset and the click event below, so neither
                            // happens for this effect.
                            FlowActivity.dismissActivity();
                            return;
                        case "REDIRECT_TO_SETTINGS":
                            if (redirect != null) {
                                try {
                                    PlotlinePush.redirectToSettings(activity);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        // Falls through to CALLBACK: the step is ended first, then the same
                        // redirect handling runs.
                        case "CALLBACKANDEND":
                            if (listener != null) {
                                listener.onStepDone(step.id);
                            }
                        case "CALLBACK": //Runs through app code
                            // Each key of the redirect JSON is read with getString into a map,
                            // which goes to the app's redirect listener. If no listener is
                            // registered, nothing happens.
                            if (redirect != null && platform.equals("ANDROID")) {
                                try {
                                    JSONObject redirectJson = new JSONObject(redirect);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {

                                        Map<String, String> args = new HashMap<String, String>();

                                        for (Iterator<String> iter = redirectJson.keys(); iter.hasNext(); ) {
                                            String key = iter.next();
                                            args.put(key, redirectJson.getString(key));
                                        }

                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(args);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        // Falls through to REDIRECT after ending the step.
                        case "REDIRECTANDEND":
                            if (listener != null) {
                                listener.onStepDone(step.id);
                            }
                        case "REDIRECT": //Goes through plotlineRedirectUrlListener
                            // The app's URL listener takes precedence. Without one, the URL opens
                            // through an ACTION_VIEW intent; a missing handler throws, and the
                            // exception is caught and logged.
                            if (redirect != null && platform.equals("ANDROID")) {
                                try {
                                    if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                        Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(redirect);
                                    } else {
                                        Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                                        redirectIntent.setData(Uri.parse(redirect));
                                        activity.startActivity(redirectIntent);
                                    }

                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "HAPTIC":
                            try {
                                // Plays a one-off haptic built from the redirect JSON. It then
                                // returns before the flag reset and the click event.
                                JSONObject redirectJson = new JSONObject(redirect);
                                HapticConfig haptic = new HapticConfig(redirectJson);

                                FlowHaptics flowHaptics = new FlowHaptics(activity, haptic);
                                flowHaptics.play();

                            } catch(Exception e) {
                                DebugHelper.logException(e);
                            }
                            return;

                        case "COPY_TEXT":
                            // Needs copyText and copyToast keys. A missing copyText throws before
                            // anything is copied; a missing copyToast throws after the clip is
                            // set, so no toast appears.
                            if (redirect != null) {
                                try {
                                    JSONObject redirectJson = new JSONObject(redirect);
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", redirectJson.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(activity, redirectJson.getString("copyToast"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "IDENTIFY_USER":
                            if (redirect != null) {
                                try {
                                    JSONObject redirectJson = new JSONObject(redirect);
                                    Plotline.identify(redirectJson);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "TRACK_EVENT":
                            // Requires eventName; properties default to an empty object.
                            if (redirect != null) {
                                try {
                                    JSONObject redirectJson = new JSONObject(redirect);
                                    String eventName = redirectJson.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if(redirectJson.has("properties")) {
                                        properties = redirectJson.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                } catch(Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REQUEST_PUSH_PERMISSION":
                            if (redirect != null) {
                                try {
                                    PlotlinePush.requestPushPermission(activity);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "LAUNCH_CAMPAIGN":
                            if (redirect != null) {
                                try {
                                    JSONObject redirectJson = new JSONObject(redirect);
                                    // Requires a flowId key. An empty id, or one the flow store
                                    // does not know, launches nothing; userRewardId, when present,
                                    // is passed on in the metadata.
                                    final String campaignId = redirectJson.getString("flowId");
                                    final String userRewardId = redirectJson.has("userRewardId") ? redirectJson.getString("userRewardId") : null;

                                    if (!campaignId.isEmpty()) {
                                        Flow campaignToLaunch = Plotline.getInstance().getFlowStore().getFlow(campaignId);

                                        JSONObject metaData = new JSONObject();
                                        if (userRewardId != null) {
                                            metaData.put("userRewardId", userRewardId);
                                        }

                                        // Posted so it runs once this step has freed the campaign slot below.
                                        if (campaignToLaunch != null) {
                                            mainHandler.post(() -> Track.showEligibleCampaigns(Arrays.asList(campaignToLaunch), null, null, metaData, Plotline.getInstance().getResumedActivity(), true));
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Releasing the flag lets showCampaign accept the next campaign. An always-present
                // step keeps the flag set.
                if ((hasSubmit || shouldDismiss) && !step.alwaysPresent) {
                    Plotline.getInstance().setStudyShown(false);
                }

                // A click event is sent only when the caller passed an effect, so a submit that
                // fell back to the auto action is not reported. isAutoEnd is true for the three
                // effects that end the step.
                if (effect != null) {
                    boolean isAutoEnd = effect.equals("END") || effect.equals("REDIRECTANDEND") || effect.equals("CALLBACKANDEND");
                    ApiClient.sendFlowEvent(flowId, flowStepId, step, flowVersion, "click", action, isAutoEnd, submitReason, step.reward, step.rewardId, effect, redirect, null);
                }
            }
        };

        // Must be set before the view can receive clicks, or its actions would fail the
        // current-step check.
        getInstance().currentFlowStep = step;

        // Element-type steps on the current page are handled by ViewPositionListener; steps
        // with no element id and no valid selector are shown at once; all others wait for their
        // anchor view.
        if (FlowStep.TYPES_ELEMENT.contains(step.type) && step.pages != null && step.pages.contains(Plotline.getInstance().getCurrentPage())) {
            PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, step.fragmentId, step.elementId, step.elementSelector, new ViewPositionListener(step, viewListener, audioPlayer, haptics, activity, listener, actionListener));
        } else if (step.elementId.isEmpty() && !ClientElementSelector.isValid(step.elementSelector)) {
            presentStepView(step, activity, actionListener, viewListener, audioPlayer, haptics);
        } else {
            PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, step.fragmentId, step.elementId, step.elementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition position) {
                    String flowId = Plotline.getInstance().getFlowStore().currentFlowId;

                    // A null position means the element was not found. The listener gets a null
                    // handle, and debug and analytics events name the step and flow.
                    if (position == null) {
                        removeOverlay();
                        viewListener.onViewReady(null, audioPlayer, haptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                        DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE, new LinkedHashMap<>(DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId)));
                        return;
                    }

                    RectF startRect = position.getRect(step.anchor.horizontal, step.anchor.vertical);
                    RectF endRect = position.getRect(step.anchor.horizontal, step.anchor.vertical);

                    // An anchor outside the step's margin filter ends the step through the
                    // StepListener and reports no view; the other failures here only report no
                    // view.
                    if (!DisplayUtils.isWithinMargins(activity, startRect, step.marginFilter)) {
                        if (listener != null) {
                            listener.onStepDone(step.id);
                        }

                        removeOverlay();
                        viewListener.onViewReady(null, audioPlayer, haptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                        return;
                    }

                    if (endRect != null && startRect != null) {
                        presentStepView(step, activity, actionListener, viewListener, audioPlayer, haptics);
                        return;
                    }

                    // Reached when either anchor rect is null.
                    removeOverlay();
                    viewListener.onViewReady(null, audioPlayer, haptics);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                }
            });
        }
    }

    /**
     * Builds the view for step.type and wraps it in a FlowViewHandle: show, dismiss and isShowing
     * delegate to the view, and onAction forwards to actionListener. The handle goes to
     * viewListener without being shown. A null step or type, or a factory that returns null,
     * reports a null handle; an unrecognised type returns without calling viewListener.
     */
    public static void presentStepView(FlowStep step, Activity activity, ActionListener actionListener, ViewReadyListener viewListener, FlowAudioPlayer audioPlayer, FlowHaptics haptics) {
        // Any leftover overlay is removed before the step view is built.
        removeOverlay();

        if (step == null || step.type == null) {
            if (viewListener != null) {
                viewListener.onViewReady(null, null, null);
            }
            return;
        }

        String flowId = Plotline.getInstance().getFlowStore().currentFlowId;

        switch (step.type) {
            case "FULLPAGEMODAL":
            case "FULLPAGECONTENT":
                FullPageDialogView fullPageDialog = FullPageDialogView.create(activity, step, actionListener);

                if (fullPageDialog == null) {
                    // On the null-view paths, audio and haptics are passed as null too, not the
                    // ones created by showFlowStep.
                    viewListener.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                    return;
                }

                viewListener.onViewReady(new FlowViewHandle() {
                    @Override
                    public void show() {
                        fullPageDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            fullPageDialog.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return fullPageDialog != null && fullPageDialog.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
                        }
                    }
                }, audioPlayer, haptics);

                break;

            case "BOTTOMSHEET":

                BottomSheetView bottomSheet = BottomSheetView.create(activity, step, actionListener);
                if (bottomSheet == null) {
                    viewListener.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                    return;
                }


                viewListener.onViewReady(new FlowViewHandle() {
                    @Override
                    public void show() {
                        bottomSheet.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            bottomSheet.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return bottomSheet != null && bottomSheet.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
                        }
                    }
                }, audioPlayer, haptics);

                break;

            case "ACTIVITY":
                Intent intent = new Intent(activity, FlowActivity.class);
                // FlowActivity receives the step and listener through a static setter rather than
                // the Intent. They are stored before the activity is started.
                FlowActivity.setFlowStepAndActionListener(step, actionListener);

                viewListener.onViewReady(new FlowViewHandle() {
                    @Override
                    public void show() {
                        activity.startActivity(intent);

                        // Releases the flag as soon as the activity is started, instead of waiting
                        // for an action.
                        Plotline.getInstance().setStudyShown(false);
                    }

                    @Override
                    public void dismiss() {
                        FlowActivity.dismissActivity();
                    }

                    @Override
                    public boolean isShowing() {
                        return FlowActivity.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
                        }
                    }
                }, audioPlayer, haptics);
                break;

            case "FLOATER":
                final FloaterView floater = FloaterView.create(activity, step, actionListener);
                if (floater == null) {
                    viewListener.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                    return;
                }

                viewListener.onViewReady(new FlowViewHandle() {
                    @Override
                    public void show() {
                        floater.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            floater.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        // floater is non-null here because the factory result was checked above.
                        return floater.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
                        }
                    }
                }, audioPlayer, haptics);
                break;

            case "MODAL":

                ModalDialogView modalView = ModalDialogView.create(activity, step, actionListener);
                if (modalView == null) {
                    viewListener.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                    return;
                }

                viewListener.onViewReady(new FlowViewHandle() {
                    @Override
                    public void show() {
                        try {
                            modalView.show();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            modalView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return modalView != null && modalView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
                        }
                    }
                }, audioPlayer, haptics);

                break;

            case "PIPVIDEO":
                final FlowPipDialog pipDialog = FlowPipDialog.create(activity, actionListener, step);
                if (pipDialog == null) {
                    viewListener.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
                    return;
                }

                viewListener.onViewReady(new FlowViewHandle() {
                    @Override
                    public void show() {
                        pipDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pipDialog.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return pipDialog != null && pipDialog.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
                        }
                    }
                }, audioPlayer, haptics);
                break;

            default:
                break;
        }
    }

    /**
     * Refuses the call while another campaign holds the flag. Otherwise it claims the flag at
     * once, so calls made during the delay are also refused. After step.showDelay the filters may
     * be re-checked; if they pass, resources load and ResourceLoadCallback continues.
     */
    public static void showCampaign(final Activity activity, FlowStep step, final StepListener listener) {
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, null);
            return;
        }

        Plotline.getInstance().setStudyShown(true);

        getInstance().targetRect = null;

        TaskExecutor.execute(new DelayedTask(() -> reevaluateAndShow(step, listener,
                () -> CanvasHelper.loadResources(activity, step, new ResourceLoadCallback(activity, step, listener))),
                step.showDelay));
    }

    /**
     * Posts r to the main thread directly unless re-evaluation is enabled and this is the first
     * step of a flow with user filters. In that case the filters are evaluated in an AsyncTask,
     * and r runs only on a true result. A false or null result releases the flag, removes the
     * overlay, ends the step and has the element search task skip this flow.
     */
    public static void reevaluateAndShow(FlowStep step, StepListener listener, Runnable r) {
        try {
            final String flowId = Plotline.getInstance().getFlowStore().currentFlowId;
            final Flow flow = Plotline.getInstance().getFlowStore().getFlow(flowId);
            final String stepId = FlowStep.getStepId(step);

            if (!Plotline.getInstance().getShouldReevaluateUserFilterOnShow()
                    || flow == null
                    || flow.userFilters == null
                    || flow.userFilters.isEmpty()
                    || !Plotline.getInstance().getFlowStore().isFirstStep(stepId)) {
                new Handler(Looper.getMainLooper()).post(r);
                return;
            }

            final List filters = flow.userFilters;

            TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
                @Override
                public Boolean doInBackground(Void... voids) {
                    return UserFilterEvaluator.evaluate(filters, flowId, stepId, null);
                }

                @Override
                public void onPostExecute(Boolean result) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable successOrFailureHandler = () -> {
                                // Boolean.TRUE.equals treats a null result as a failed evaluation.
                                if (Boolean.TRUE.equals(result)) {
                                    r.run();
                                } else {
                                    Plotline.getInstance().setStudyShown(false);
                                    DebugHelper.sendDebugEvent(DebugCode.PL_E_USER_FILTER_REEVALUATION_FAILED, DebugParams.of("stepId", stepId, "flowId", flowId));

                                    removeOverlay(); // remove overlay if any
                                    if (listener != null)
                                        listener.onStepDone(step.id);

                                    if (Plotline.getInstance().getElementSearchTask() != null) {
                                        Plotline.getInstance().getElementSearchTask().skipFlow(flowId);
                                    }
                                }
                            };
                    mainHandler.post(successOrFailureHandler);

                }
            });

        } catch (Exception e) {
            DebugHelper.logException(e);

            // Without re-evaluating, we still show the campaign.
            try {
                new Handler(Looper.getMainLooper()).post(r);
            } catch (Exception innerE) {
                DebugHelper.logException(innerE);
            }
        }

    }

    /**
     * Same as showFloatingButton; the window focus listener calls it.
     */
    public static void reshowFloatingButton(Activity activity) {
        showFloatingButton(activity);
    }

    public void setLoader(PlotlineLoader loader) {
        this.loader = loader;
    }

    /**
     * The field is cleared before dismiss is called, so it is null even if dismiss throws, and a
     * second call does nothing.
     */
    public void dismissLoader() {
        try {
            PlotlineLoader saveLoader = loader;
            loader = null;
            if (saveLoader != null) {
                saveLoader.dismiss();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Uniform wrapper over every step view type; presentStepView builds a new one each time it
     * presents a step.
     */
    public interface FlowViewHandle {
        void show();

        void dismiss();

        boolean isShowing();

        void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit);
    }

    public interface StepIdListener {
        void onStepEvent(String stepId);
    }

    /**
     * onStepDone fires when an effect, the margin filter or a failed re-evaluation ends a step.
     * onStepAction receives the SKIP redirect as targetPage.
     */
    public interface StepListener {
        void onStepShown(String flowStepId);

        void onStepDone(String flowStepId);

        void onStepAction(String flowStepId, String targetPage);

        void onStepFailed(String flowStepId);
    }

    /**
     * A null viewHandle means the step could not be shown.
     */
    public interface ViewReadyListener {
        void onViewReady(FlowViewHandle viewHandle, FlowAudioPlayer audio, FlowHaptics haptics);
    }

    public interface PageListener {
        void onPageChanged(String page);
    }

    /**
     * Same signature as FlowViewHandle.onAction. showFlowStep's listener treats null flags as
     * dismiss true and submit false.
     */
    public interface ActionListener {
        void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit);
    }
}
