/*
 * Fetches the widget configuration for one element id and renders it inside this LinearLayout as a
 * single step view, a horizontally scrolling strip of several steps, or a stories view with an
 * optional header, then reports the rendered size in dp to a PlotlineWidgetListener. Rendering
 * starts in renderView, which runs WidgetFetcher through TaskExecutor and branches on the result
 * count: none goes to showEmptyState, one to loadSingleWidget and several to loadGroupedWidgets.
 * Each branch loads canvas resources through CanvasHelper and then posts view building to the main
 * looper. The ids recorded while loading (widgetIds, stepIds, storyIds) are what
 * checkForWidgetChange compares a fresh fetch against, and that comparison drives both the SDK
 * widget-ready callback and a periodic refresh loop on a main-thread Handler. The static
 * shownEvents set stops show events from being sent twice in the process, and a preloaded minimum
 * height with an optional Lottie loader holds the space while content loads.
 */
package so.plotline.insights;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.PendingEventStore;
import so.plotline.insights.Database.WidgetFetcher;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.WidgetReloadCallback;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieHelper;
import so.plotline.insights.Helpers.DebugParams;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.UserTestHelper;
import so.plotline.insights.Helpers.CanvasHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.ReadyListener;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ContainerStyle;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Models.TransitionConfig;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Three constructors render at once and one waits for setElementId. Every constructor registers
 * for re-rendering when the SDK becomes ready and when new widget batches arrive, so an instance
 * may render several times during its life.
 */
public class PlotlineWidget extends LinearLayout {

    // Events already tracked, so each impression is sent only once
    public static final HashSet<String> shownEvents = new HashSet<>();
    /**
     * Selects which configured widget this view fetches and is also stored as the view tag. If it
     * is still null when renderView runs, it is taken from the resource entry name of the view id.
     */
    public String elementId;
    /**
     * Taken from the single loaded widget and cleared by clearWidgetState. loadView sends it with
     * click events.
     */
    public String variantId;
    /**
     * Lottie loader shown inside the preloaded area while content loads; resetPreloadedHeight
     * removes it and sets it back to null.
     */
    public LottieAnimationView loaderView;
    /**
     * Transition settings taken from the loaded widget, or from the first widget of a group.
     * animateInWidget and shouldSkipAnimation read its animateHeight, animateOnce and
     * animationType.
     */
    public TransitionConfig widgetConfig;
    /**
     * Receives width and height in dp; a call with (0, 0) tells the host that nothing is shown.
     */
    public PlotlineWidgetListener widgetListener;
    // Re-renders the widget once the SDK becomes ready
    public ReadyListener renderListener = new ReadyListener() {
        @Override
        public void onReady() {
            PlotlineWidget.this.renderView();
        }
    };
    /**
     * Singleton that holds the ready listeners registered by the constructors.
     */
    public UserTestHelper registry = UserTestHelper.getInstance();
    /**
     * A List rather than a Set, because checkForWidgetChange compares it to
     * Collections.singletonList, so order and duplicates matter. loadView also reads index 0 as
     * the widget id for click events.
     */
    public List<String> widgetIds = new ArrayList<>();
    /**
     * Compared by set equality against freshly fetched step ids in checkForWidgetChange.
     */
    public Set<String> stepIds = new HashSet<>();
    /**
     * Story ids of the rendered story group, compared as a set when a stories widget is checked
     * for change.
     */
    public Set<String> storyIds = new HashSet<>();
    /**
     * When set, refreshWidget hands the reload to the host instead of calling reload here.
     */
    public WidgetReloadCallback widgetReloadCallback = null;
    /**
     * Cached item height in dp for the swipe strip; 0 means not yet computed. The widget-ready
     * callback resets it to 0 when the widgets changed, so buildSwipeStrip recomputes it.
     */
    public double baseHeight = 0;
    /**
     * Horizontal scroll offset in pixels, saved before a grouped re-render and restored once the
     * new strip is laid out.
     */
    public int scrollPosition = 0;
    /**
     * Tracking payload from the loaded widget, attached to show and click events.
     */
    public JSONObject trackingData;

    // Periodic refresh for dynamic widgets
    public Handler refreshHandler = null;
    /**
     * The single pending refresh tick. runRefreshLoop removes it before posting a new one, so at
     * most one tick is queued per widget.
     */
    public Runnable refreshRunnable = null;
    /**
     * Static map keyed by elementId, filled when a height animation ends. With animateOnce set, a
     * marked element is not animated again in this process.
     */
    public static ConcurrentHashMap<String, Boolean> animatedWidgetIds = new ConcurrentHashMap<>();

    // Currently displayed content view
    public View contentView;

    /**
     * Used for inflation from XML, where no element id is given. renderView falls back to the
     * resource entry name of the view id.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            // Full width and wrap-content height let the widget's height follow its content or the
            // preloaded minimum height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.setLayoutParams(params);

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // attachToRoot is true, so the inflated children are added straight to this
                // widget. renderView(true) removes all views before it fetches.
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            // Renders at once with simpleLoadView true. If the SDK is not initialized yet, the
            // ready listener registered next triggers the render later.
            renderView();

            // Re-render when becomes ready
            registry.addListener(new WeakReference<>(renderListener));

            // Refresh when new batches of widgets arrive
            registerCallback();
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Builds a widget for a known element id and renders it at once.
     */
    public PlotlineWidget(Context context, String elementId) {
        super(context);
        try {
            // The tag mirrors elementId, as setElementId also does.
            this.setTag(elementId);
            this.elementId = elementId;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.setLayoutParams(params);

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();

            // Re-render when becomes ready
            registry.addListener(new WeakReference<>(renderListener));

            // Refresh when new batches of widgets arrive
            registerCallback();
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Like the element-id constructor, but also takes the size listener.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);
        try {
            this.setTag(elementId);
            this.elementId = elementId;
            // The listener is assigned before renderView, so the (0, 0) and size reports of the
            // first render reach it.
            this.widgetListener = listener;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.setLayoutParams(params);

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();

            // Re-render when becomes ready
            registry.addListener(new WeakReference<>(renderListener));

            // Refresh when new batches of widgets arrive
            registerCallback();
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Creates the layout and registers the callbacks, but nothing renders until setElementId is
     * called or one of the registered callbacks fires.
     */
    public PlotlineWidget(Context context) {
        super(context);
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.setLayoutParams(params);

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            // Do not render yet - setElementId triggers rendering

            // Re-render when becomes ready
            registry.addListener(new WeakReference<>(renderListener));

            // Refresh when new batches of widgets arrive
            registerCallback();
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Delete the widget data stored locally
     **/
    public static void clearWidgetData(Context context) {
        // Initializes the database with the given context before the PendingEventStore task is
        // queued with an empty JSONArray. Any exception is only logged.
        try {
            Plotline.getInstance().initializeDb(context);
            TaskExecutor.execute(new PendingEventStore(new JSONArray()));
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Returns true when no height animation should run. For example, if the element is marked to
     * animate and animateOnce is set, the result is false before the first animation and true
     * after animatedWidgetIds has recorded it. Both setPreloadedHeight and resetPreloadedHeight
     * act only when this returns true.
     */
    public final boolean shouldSkipAnimation() {
        // containsKey together with Boolean.TRUE.equals treats both a missing entry and a null
        // value as not marked.
        boolean isMarkedToAnimate = Plotline.getInstance().getShouldAnimateMap().containsKey(elementId) && Boolean.TRUE.equals(Plotline.getInstance().getShouldAnimateMap().get(elementId));
        // With no config, the widget is treated as animate-once.
        boolean animatesOnlyOnce = widgetConfig == null || widgetConfig.animateOnce;
        // Widgets without animation always skip; animated ones skip once they have already animated
        return !isMarkedToAnimate || ((animatedWidgetIds.containsKey(elementId)) && animatesOnlyOnce);
    }

    /**
     * initialLoad is the simpleLoadView flag from renderView: true on a first render, false on
     * reload. A null widget, or one with neither a step nor stories, goes to the empty state.
     */
    public final void loadSingleWidget(Boolean initialLoad, WidgetData groupedWidget) {
        FlowStep step;
        if (groupedWidget == null || (groupedWidget.step == null && !groupedWidget.storyGroup.hasStories)) {
            showEmptyState();
        } else {
            // On reloads, apply the preloaded height and loader of this widget
            if (!initialLoad) setPreloadedHeight(groupedWidget.loaderUrl);

            DebugHelper.log("Loading widget for " + elementId + " with widgetId " + groupedWidget.widgetId);
            // Stored on the instance because later click handlers and animateInWidget read them
            // after this method has returned.
            trackingData = groupedWidget.trackingData;
            variantId = groupedWidget.variantId;
            widgetConfig = groupedWidget.transition;
            // Only STORIES and DEFAULT are handled; any other type renders nothing and makes no
            // listener call.
            switch (groupedWidget.type) {
                case "STORIES":
                    // Stop rendering if legacy material
                    if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        // Returns before storyIds is updated and without calling the listener, so
                        // the widget stays as it was.
                        return;
                    }
                    // Recorded so checkForWidgetChange can tell whether the story set changed.
                    this.storyIds = PlotlineUtils.getStoryIds(groupedWidget.storyGroup.stories);

                    // Check if there is a header
                    if (groupedWidget.storyGroup.settings.style != null) {
                        // Builds a step of type WIDGET from the story group's header style. Its id
                        // carries the element id, so the header's click events and resource
                        // failures can be traced to this element.
                        FlowStep headerStep = new FlowStep();
                        headerStep.type = "WIDGET";
                        headerStep.layout = groupedWidget.storyGroup.settings.style;
                        headerStep.id = "PL_STORY_HEADER_" + elementId;

                        // Header resources load first. On success the stories are built with the
                        // header; on failure they are built without it. Both paths send the story
                        // group show event.
                        CanvasHelper.loadResources(getContext(), headerStep, new CanvasHelper.CanvasListener() {
                            @Override
                            public void onLoaded() {
                                trackStoryGroupShown();
                                buildWidgetView(groupedWidget, headerStep);
                            }

                            @Override
                            public void onFailed(String reason) {
                                DebugHelper.log("Failed to load widget resources: " + reason);
                                // The debug event and the analytics event carry the same stepId
                                // and flowId pair.
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, DebugParams.of("stepId", headerStep.id, "flowId", elementId)); if (headerStep != null) { DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(DebugParams.of("stepId", headerStep.id, "flowId", elementId))); }
                                trackStoryGroupShown();
                                loadWidgetView(groupedWidget);
                            }
                        });
                    } else {
                        trackStoryGroupShown();
                        loadWidgetView(groupedWidget);
                    }
                    break;
                case "DEFAULT":
                    step = groupedWidget.step;

                    // Ids are recorded before resources load, so a change check that runs during
                    // loading already compares against this widget.
                    widgetIds.add(groupedWidget.widgetId);
                    if (groupedWidget.step != null) stepIds.add(groupedWidget.step.id);
                    // Step resources must load before the view is built. onLoaded renders and
                    // tracks; onFailed clears state and reports an empty widget.
                    CanvasHelper.loadResources(getContext(), step, new CanvasHelper.CanvasListener() {
                        @Override
                        public void onLoaded() {
                            // loadView posts to the main looper, so the reset on the next line
                            // runs before the step view is actually added.
                            loadView(step, groupedWidget.height);
                            resetPreloadedHeight();

                            // Re-render when any watched attribute changes
                            if (step.attributes.size() > 0) {
                                // The monitor reports the current values of the watched
                                // attributes. Each value that is missing from step.attributeValues
                                // or differs from it is cached, and one loadView call follows if
                                // any changed. For example, cached tier=gold and reported
                                // tier=silver updates the cache and renders once.
                                AttributeMonitor.start(new AttributeMonitor(step.attributes, attributes -> {
                                    boolean shouldRender = false;
                                    for (String attr : attributes.keySet()) {
                                        String currentValue = attributes.get(attr);
                                        // Yields null for an attribute never cached, so the first
                                        // report of each attribute always counts as a change.
                                        String oldValue = step.attributeValues.containsKey(attr) ? step.attributeValues.get(attr) : null;

                                        if (oldValue == null || !oldValue.equals(currentValue)) {
                                            shouldRender = true;
                                            step.attributeValues.put(attr, attributes.get(attr));
                                        }
                                    }
                                    if (shouldRender)
                                        // Render new view
                                        loadView(step, groupedWidget.height);
                                }));
                            }

                            // Fire the impression event once per widget and step
                            String impressionKey = groupedWidget.widgetId + "_" + step.id;
                            // For example, widget w1 with step s1 gives key "w1_s1". Because the
                            // set is static, a second widget instance showing the same pair sends
                            // no second show event.
                            if (!shownEvents.contains(impressionKey)) {
                                ApiClient.sendEvent(groupedWidget.widgetId, step.id, step, groupedWidget.variantId, "show", "", false, null, null, null, trackingData);
                                shownEvents.add(impressionKey);
                            }
                        }

                        @Override
                        public void onFailed(String reason) {
                            // Clearing state empties widgetIds, so the next change check for the
                            // same widget reports a change and a reload retries the load.
                            DebugHelper.log("Failed to load widget resources: " + reason);
                            DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, DebugParams.of("stepId", step.id, "flowId", elementId)); if (step != null) { DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(DebugParams.of("stepId", step.id, "flowId", elementId))); }
                            clearWidgetState();
                            resetPreloadedHeight();
                            // Reports an empty widget so the host can collapse its space.
                            if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
                            WidgetFetcher.onStepFailed(step.id);
                        }
                    });

                    // Run refresh loop for the single dynamic widget
                    if (groupedWidget.refreshEnabled) {
                        // The handler is created lazily on the main looper and set back to null in
                        // onDetachedFromWindow.
                        if (refreshHandler == null) {
                            refreshHandler = new Handler(Looper.getMainLooper());
                        }

                        // Uses the widget's own refresh interval, in milliseconds, since
                        // runRefreshLoop passes it straight to postDelayed.
                        runRefreshLoop(groupedWidget.refreshInterval);
                    }
            }
        }
    }

    /**
     * Expects at least two widgets, each with a non-null step, as renderView only calls it for
     * results larger than one. The transition config comes from the first widget only.
     */
    public final void loadGroupedWidgets(List<WidgetData> widgets) {
        // Prepare the list of steps
        List<FlowStep> stepsForGrid = new ArrayList<>();
        widgetConfig = widgets.get(0).transition;

        // Builds stepsForGrid in widget order, so index i of the steps lines up with index i of
        // widgets, which buildSwipeStrip relies on to pair each step with its widget.
        for (WidgetData w : widgets) {
            widgetIds.add(w.widgetId);
            stepIds.add(w.step.id);
            stepsForGrid.add(w.step);
        }

        // Resources for all steps load together, so a failure of any step fails the whole group.
        CanvasHelper.loadResourcesForSteps(getContext(), stepsForGrid, new CanvasHelper.CanvasListener() {
            @Override
            public void onLoaded() {
                // loadGroupedView posts its view work, so the preloaded height is reset and the
                // group show event sent before the strip is attached.
                loadGroupedView(stepsForGrid, widgets);
                resetPreloadedHeight();
                trackWidgetGroupShown();
            }

            @Override
            public void onFailed(String reason) {
                DebugHelper.log("Failed to load widget resources: " + reason);
                // stepIds.toString() packs every step id of the group into the single stepId
                // value.
                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, DebugParams.of("stepId", stepIds.toString(), "flowId", elementId));
                DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(DebugParams.of("stepId", stepIds.toString(), "flowId", elementId)));
                clearWidgetState();
                resetPreloadedHeight();
                // Reports an empty widget after the failure.
                if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
            }
        });

        // Grouped widgets refresh by the global dynamic-widget setting and interval, not by a
        // per-widget refreshEnabled flag.
        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            // Run refresh loop for the grouped dynamic widgets
            if (refreshHandler == null) {
                refreshHandler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    /**
     * Clears state, reports (0, 0), and keeps the refresh loop running. With an empty fetch,
     * checkForWidgetChange reports a change, so each tick reloads. The reload ends here again and
     * restarts the loop, so a widget configured later appears within one interval.
     */
    public final void showEmptyState() {
        DebugHelper.log("No widget configured for " + elementId);
        clearWidgetState();
        resetPreloadedHeight();
        if (widgetListener != null) widgetListener.onWidgetReady(0, 0);

        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            // Run the refresh loop for dynamic widgets
            if (refreshHandler == null) {
                refreshHandler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    /**
     * Returns the static set itself, so changes made by the caller affect which show events are
     * sent later.
     */
    public static HashSet<String> getShownEvents() {
        return shownEvents;
    }

    /**
     * Uses the bare elementId as the key, the same key trackWidgetGroupShown uses, so each element
     * sends only one group-level show event per process, of either kind.
     */
    public final void trackStoryGroupShown() {
        if (!shownEvents.contains(elementId)) {
            // Sent with "STORY_GROUP" as the widget id and the element id in the step slot, with
            // no step, variant or tracking data.
            ApiClient.sendEvent("STORY_GROUP", elementId, null, null, "show", "", false, null, null, null, null);
            shownEvents.add(elementId);
        }
    }

    /**
     * Same deduplication as trackStoryGroupShown, sent with "WIDGET_GROUP" as the widget id.
     */
    public final void trackWidgetGroupShown() {
        if (!shownEvents.contains(elementId)) {
            ApiClient.sendEvent("WIDGET_GROUP", elementId, null, null, "show", "", false, null, null, null, null);
            shownEvents.add(elementId);
        }
    }

    /**
     * Builds the stories view with no header step.
     */
    public final void loadWidgetView(WidgetData groupedWidget) {
        buildWidgetView(groupedWidget, null);
    }

    /**
     * All view work runs in a runnable posted to the main looper, because the CanvasHelper
     * callbacks that call this may not be on it.
     */
    public final void buildWidgetView(WidgetData groupedWidget, FlowStep headerStep) {
        // Since some of these functions could be triggered from a BG thread,
        // hence making them to explicitly run on the main thread
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> {
            // reset the pre-set height if any
            resetPreloadedHeight();

            // With a header, a vertical container holds the header view on top and the stories
            // below it, and that container becomes contentView.
            if (headerStep != null) {
                LinearLayout container = new LinearLayout(getContext());
                container.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                container.setLayoutParams(params);

                // The handler receives each action of the header. It performs the effect's local
                // action, then sends one click event for any non-null effect.
                View headerView = PipViewFactory.createView(getContext(), headerStep, (stepId, actionId, effect, payload, platform, goToNext, closeStory) -> {
                    String ctaLink = null;
                    if (effect != null) {
                        switch (effect) {
                            // The payload is opened as a URI with ACTION_VIEW from the activity
                            // found for this widget's context, only when the platform is ANDROID.
                            case "REDIRECT":
                                if (payload != null && platform.equals("ANDROID")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(payload));
                                        Track.findActivity(getContext()).startActivity(intent);
                                    } catch (Exception e) {  DebugHelper.logException(e); }
                                }
                                break;

                            // The JSON payload is flattened to a string map for the app's redirect
                            // listener. Nothing happens when no listener is set, and parse errors
                            // are only logged.
                            case "CALLBACK":
                                if (payload != null && platform.equals("ANDROID")) {
                                    try {
                                        JSONObject redirectPayload = new JSONObject(payload);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            // Making a map from JSON payload
                                            HashMap<String, String> parsedPayload = new HashMap<>();
                                            // Each value is read with getString, so the listener
                                            // receives every value as a string.
                                            for (Iterator<String> it = redirectPayload.keys(); it.hasNext(); ) {
                                                String plKey = it.next();
                                                parsedPayload.put(plKey, redirectPayload.getString(plKey));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(parsedPayload);
                                        }
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // No platform check here: any non-null payload is parsed as a JSON
                            // object of user attributes.
                            case "IDENTIFY_USER":
                                if (payload != null) {
                                    try { Plotline.identify(new JSONObject(payload)); }
                                    catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // No local action. The payload becomes the ctaLink field of the click
                            // event sent below.
                            case "REWARD":
                                if (payload != null && platform.equals("ANDROID")) {
                                    ctaLink = payload;
                                }
                                break;

                            // The payload only has to be non-null; its content is not read.
                            case "REQUEST_PUSH_PERMISSION":
                                if (payload != null) {
                                    try { PlotlinePush.requestPushPermission(Track.findActivity(getContext())); }
                                    catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            case "REDIRECT_TO_SETTINGS":
                                if (payload != null) {
                                    try { PlotlinePush.redirectToSettings(Track.findActivity(getContext())); }
                                    catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // The payload must hold copyText and copyToast. A missing copyText
                            // throws before the clipboard is touched; a missing copyToast throws
                            // after the text is copied, so the text is copied but no toast is
                            // shown.
                            case "COPY_TEXT":
                                if (payload != null) {
                                    try {
                                        JSONObject copyPayload = new JSONObject(payload);
                                        Activity activity = Track.findActivity(getContext());
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", copyPayload.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, copyPayload.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // eventName is required, and properties defaults to an empty JSON
                            // object when absent.
                            case "TRACK_EVENT":
                                if (payload != null) {
                                    try {
                                        JSONObject trackPayload = new JSONObject(payload);
                                        String eventName = trackPayload.getString("eventName");
                                        JSONObject eventProps = new JSONObject();
                                        if (trackPayload.has("properties")) eventProps = trackPayload.getJSONObject("properties");
                                        Plotline.track(eventName, eventProps);
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;
                        }
                    }

                    // Sent after the local action, for every non-null effect, including unlisted
                    // ones. The end flag is true only for END and REDIRECTANDEND.
                    if (effect != null) {
                        ApiClient.sendEvent(
                                groupedWidget.widgetId,
                                headerStep.id,
                                headerStep,
                                groupedWidget.variantId,
                                "click",
                                actionId,
                                effect.equals("END") || effect.equals("REDIRECTANDEND"),
                                ctaLink,
                                effect,
                                payload,
                                trackingData);
                    }
                });
                // A null header view leaves the container with just the stories.
                if (headerView != null) container.addView(headerView);

                View storyView = new StoriesView(getContext(), groupedWidget);
                container.addView(storyView);
                contentView = container;
            } else {
                // Without a header, the stories view is the whole content.
                contentView = new StoriesView(getContext(), groupedWidget);
            }

            if (contentView == null) {
                if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
                return;
            }

            // Removes the loader and any previous content before the new view is added.
            this.removeAllViews();
            // Only show the widget if it belongs to this element
            if (groupedWidget.elementId != null && elementId != null && groupedWidget.elementId.equals(elementId)) {
                // The height target is the widget's configured height in dp. When this returns
                // true, the animation adds the view and reports sizes itself.
                boolean isTransitioning = animateInWidget(contentView, groupedWidget.height);
                // The padding array is read as top, right, bottom, left in dp. For example, {8,
                // 16, 8, 16} becomes setPadding(16, 8, 16, 8) after each value is converted to
                // pixels.
                int top = (int) DisplayUtils.dpToPx(groupedWidget.storyGroup.settings.padding[0]);
                int right = (int) DisplayUtils.dpToPx(groupedWidget.storyGroup.settings.padding[1]);
                int bottom = (int) DisplayUtils.dpToPx(groupedWidget.storyGroup.settings.padding[2]);
                int left = (int) DisplayUtils.dpToPx(groupedWidget.storyGroup.settings.padding[3]);
                contentView.setPadding(left, top, right, bottom);

                // The animation reports the size itself, else report it once laid out
                if (!isTransitioning) contentView.getViewTreeObserver().addOnGlobalLayoutListener(new StoryLayoutListener());

            } else {
                // Data for a different element is dropped: state is cleared and an empty widget is
                // reported.
                clearWidgetState();
                if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
            }
        });
    }

    /**
     * Returns true when it started a height animation that will add v and report sizes by itself.
     * Returns false when v was added at once, and the caller then registers a layout listener to
     * report the size.
     */
    public final boolean animateInWidget(View v, double transitionTo) {
        try {
            // For example, animateHeight true with height 120 animates the first time. A later
            // render of the same element with animateOnce true finds it in animatedWidgetIds and
            // adds v without animating.
            boolean shouldAnimateHeight = (widgetConfig != null) && (widgetConfig.animateHeight && transitionTo > 0) && (!animatedWidgetIds.containsKey(elementId) || !widgetConfig.animateOnce);
            if (shouldAnimateHeight) {
                // Store the original height in the state variable
                int originalHeight = this.getLayoutParams() == null ? ViewGroup.LayoutParams.WRAP_CONTENT : this.getLayoutParams().height;
                // Convert the target height from DP to PX
                int finalHeight = (int) DisplayUtils.dpToPx((float) transitionTo);
                // The widget's own height is set to 0 first, so it grows from collapsed. The
                // height captured above is put back when the animation ends.
                ViewGroup.LayoutParams curr = this.getLayoutParams();
                if (curr != null) {
                    // Set the height of the parent container to 0
                    curr.height = 0;
                    this.setLayoutParams(curr);
                }
                // Create a ValueAnimator to interpolate the height values from 0 to finalHeight
                ValueAnimator anim = ValueAnimator.ofInt(0, finalHeight);
                // The animation grows the height from 0 to finalHeight pixels over 300 ms.
                anim.setDuration(300);
                // Each frame sets the widget height and reports the current width and animated
                // height in dp, so the host's container can grow along with it.
                anim.addUpdateListener(animation -> {
                    int val = (Integer) animation.getAnimatedValue();
                    // Set the interpolated animation value
                    ViewGroup.LayoutParams layoutParamsAnim = this.getLayoutParams();
                    if (layoutParamsAnim != null) {
                        layoutParamsAnim.height = val;
                        this.setLayoutParams(layoutParamsAnim);
                    }

                    if (widgetListener != null) {

                        int reportedHeight, reportedWidth;
                        reportedWidth = (int) DisplayUtils.pxToDp(getWidth());
                        reportedHeight = (int) DisplayUtils.pxToDp(val);

                        DebugHelper.log("Transition Height: " + reportedWidth + " " + reportedHeight);
                        widgetListener.onWidgetReady(reportedWidth, reportedHeight);
                    }
                });

                // Add an AnimatorListener to set the final height when the animation ends
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Recording the element here makes later animate-once renders skip the
                        // animation and makes shouldSkipAnimation return true.
                        animatedWidgetIds.put(elementId, true);
                        // Measure child and add after animation ends
                        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                        v.measure(widthSpec, heightSpec);
                        int totalWidth = v.getMeasuredWidth();
                        int totalHeight = v.getMeasuredHeight();

                        // Margins count toward the reported size only when v's layout params carry
                        // them.
                        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                            totalWidth += marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                            totalHeight += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                        }

                        int reportedHeight, reportedWidth;
                        // Converted to dp through DisplayUtils before the final report.
                        reportedWidth = (int) DisplayUtils.pxToDp(totalWidth);
                        reportedHeight = (int) DisplayUtils.pxToDp(totalHeight);

                        DebugHelper.log("Transition Height Final:" + reportedWidth + ", " + reportedHeight);
                        if (widgetListener != null) widgetListener.onWidgetReady(reportedWidth, reportedHeight);

                        // Posted, so v is added on a later pass after the end callback.
                        // EXPAND_AND_FADE adds v fully transparent and fades it in over 200 ms;
                        // other types show it at once.
                        PlotlineWidget.this.post(() -> {
                            if (widgetConfig.animationType.equals("EXPAND_AND_FADE")) v.setAlpha(0f);
                            PlotlineWidget.this.addView(v);
                            if (widgetConfig.animationType.equals("EXPAND_AND_FADE"))
                                v.animate()
                                        .alpha(1f)
                                        .setDuration(200)
                                        .start();
                            // Set the final height after the animation ends
                            ViewGroup.LayoutParams layoutParamsAnim = PlotlineWidget.this.getLayoutParams();
                            if (layoutParamsAnim != null) {
                                // Restores the captured height, usually WRAP_CONTENT from the
                                // constructors, so the content sets the widget's height again.
                                layoutParamsAnim.height = originalHeight;
                                PlotlineWidget.this.setLayoutParams(layoutParamsAnim);
                            }
                        });
                    }
                });
                // Start the ValueAnimator
                anim.start();
                return true;
            } else {
                // No animation: v is added immediately and the caller handles size reporting.
                addView(v);
            }
        } catch (Exception e) { addView(v); DebugHelper.logException(e); }
        // Reached after an immediate add, or after an exception, in which case the catch block
        // added v. false tells the caller to attach its own layout listener.
        return false;
    }

    /**
     * Builds rows of step views inside a HorizontalScrollView. steps and groupedWidgets are read
     * by the same index. Returns null when gridStyle.columns is 0 or when any step view cannot be
     * created.
     */
    public final View buildSwipeStrip(Context context, ContainerStyle styles, List<FlowStep> steps, GridSettings gridStyle, List<WidgetData> groupedWidgets) {
        LinearLayout mainContainer;
        double itemHeight = 0;

        // If base height is already set, then use the stored one instead of calculating again
        if (baseHeight > 0) {
            // A cached height from an earlier build is reused, so a re-render keeps the same item
            // size until the callback resets baseHeight.
            itemHeight = baseHeight;
        } else {
            // Find the smallest widget height in the group
            double minHeight = Double.POSITIVE_INFINITY;

            for (WidgetData w : groupedWidgets) {
                // The smallest widget height sets the item height for the whole strip. For
                // example, heights 200 and 160 with the default factor 0.85 give itemHeight = 160 *
                // 0.85 = 136 dp.
                minHeight = Math.min(minHeight, w.height);

            }
            // An empty list keeps itemHeight at 0 and leaves baseHeight unset.
            if (minHeight != Double.POSITIVE_INFINITY) {
                // Scale factor configured for this element, falling back to 0.85 when none is set.
                Double scaleFactor = Plotline.getInstance().getGroupedWidgetScaleFactors().get(elementId);
                if (scaleFactor == null) scaleFactor = 0.85;
                itemHeight = minHeight * (scaleFactor);
                this.baseHeight = itemHeight;
            }
        }

        // Vertical container that stacks the rows; the scroll view wraps it.
        mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams mainContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainContainer.setLayoutParams(mainContainerParams);

        // Checked after the height step, so baseHeight may already be cached even when no strip is
        // returned.
        if (gridStyle.columns == 0) return null;

        int totalItems = steps.size();
        int itemsPerRow = gridStyle.columns;

        // For example, 5 items with 3 per row give ceil(5 / 3) = 2 rows, the second holding 2
        // items. loadGroupedView sets columns to the step count, which gives exactly one row.
        int numRows = (int) Math.ceil((double) totalItems / itemsPerRow);
        // Walks steps and widgets across all rows in order.
        int counter = 0;

        // Create rows for horizontal scrolling
        for (int row = 0; row < numRows; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams rowLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(rowLayoutParams);

            for (int col = 0; col < itemsPerRow; col++) {
                // Cells past the last item on the final row are left empty.
                if (counter < totalItems) {
                    FlowStep step = steps.get(counter);
                    WidgetData w = groupedWidgets.get(counter);

                    // Add Step
                    View stepView = PipViewFactory.createView(context, step, (stepId, actionId, effect, payload, platform, goToNext, closeStory) -> {
                        String ctaLink = null;
                        if (effect != null) {
                            switch (effect) {
                                // Opens the payload URI only for the ANDROID platform.
                                case "REDIRECT":
                                    if (payload != null && platform.equals("ANDROID")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(payload));
                                            Track.findActivity(context).startActivity(intent);
                                        } catch (Exception e) {  DebugHelper.logException(e); }
                                    }
                                    break;

                                // Flattens the JSON payload to a string map for the redirect
                                // listener, if one is set.
                                case "CALLBACK":
                                    if (payload != null && platform.equals("ANDROID")) {
                                        try {
                                            JSONObject redirectPayload = new JSONObject(payload);
                                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                                // Making a map from JSON payload
                                                HashMap<String, String> parsedPayload = new HashMap<>();
                                                for (Iterator<String> it = redirectPayload.keys(); it.hasNext(); ) {
                                                    String plKey = it.next();
                                                    parsedPayload.put(plKey, redirectPayload.getString(plKey));
                                                }
                                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(parsedPayload);
                                            }
                                        } catch (Exception e) { DebugHelper.logException(e); }
                                    }
                                    break;

                                case "IDENTIFY_USER":
                                    if (payload != null) {
                                        try {
                                            Plotline.identify(new JSONObject(payload));
                                        } catch (Exception e) { DebugHelper.logException(e); }
                                    }
                                    break;

                                // The reward payload is only forwarded as the ctaLink of the click
                                // event.
                                case "REWARD":
                                    if (payload != null && platform.equals("ANDROID")) {
                                        ctaLink = payload;
                                    }
                                    break;

                                case "REQUEST_PUSH_PERMISSION":
                                    if (payload != null) {
                                        try {
                                            PlotlinePush.requestPushPermission(Track.findActivity(context));
                                        } catch (Exception e) { DebugHelper.logException(e); }
                                    }
                                    break;

                                case "REDIRECT_TO_SETTINGS":
                                    if (payload != null) {
                                        try {
                                            PlotlinePush.redirectToSettings(Track.findActivity(context));
                                        } catch (Exception e) { DebugHelper.logException(e); }
                                    }
                                    break;

                                // Copies copyText to the clipboard and shows copyToast as a long
                                // toast.
                                case "COPY_TEXT":
                                    if (payload != null) {
                                        try {
                                            JSONObject copyPayload = new JSONObject(payload);
                                            Activity activity = Track.findActivity(context);
                                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("Plotline", copyPayload.getString("copyText"));
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(activity, copyPayload.getString("copyToast"), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) { DebugHelper.logException(e); }
                                    }
                                    break;

                                // Forwards eventName with optional properties to Plotline.track.
                                case "TRACK_EVENT":
                                    if (payload != null) {
                                        try {
                                            JSONObject trackPayload = new JSONObject(payload);
                                            String eventName = trackPayload.getString("eventName");
                                            JSONObject eventProps = new JSONObject();
                                            if (trackPayload.has("properties")) eventProps = trackPayload.getJSONObject("properties");
                                            Plotline.track(eventName, eventProps);
                                        } catch (Exception e) { DebugHelper.logException(e); }
                                    }
                                    break;
                            }
                        }

                        if (effect != null) {
                            // One click event per non-null effect, keyed to the pair of widget and
                            // step at this index.
                            ApiClient.sendEvent(
                                    w.widgetId,
                                    step.id,
                                    step,
                                    w.variantId,
                                    "click",
                                    actionId,
                                    effect.equals("END") || effect.equals("REDIRECTANDEND"),
                                    ctaLink,
                                    effect,
                                    payload,
                                    w.trackingData);
                        }
                    });
                    // counter advances before the null check; a null view ends the method, so the
                    // counter is not used again.
                    counter++;
                    // One missing view abandons the whole strip. Show events already sent for
                    // earlier items stay sent.
                    if (stepView == null) return null;

                    // Fire impression event
                    String impressionKey = w.widgetId + "_" + step.id;
                    // Each item sends its own show event once per process, keyed by widget id and
                    // step id.
                    if (!shownEvents.contains(impressionKey)) {
                        ApiClient.sendEvent(w.widgetId, step.id, step, w.variantId, "show", "", false, null, null, null, w.trackingData);
                        shownEvents.add(impressionKey);
                    }

                    // Each item is itemHeight dp tall and itemHeight * aspectRatio dp wide. For
                    // example, 136 dp with aspectRatio 1.5 gives 204 dp by 136 dp.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int) DisplayUtils.dpToPx((float) itemHeight * step.aspectRatio),
                            (int) DisplayUtils.dpToPx((float) itemHeight), 1.0f);

                    // The step view's first child is stretched to fill the fixed item size set in
                    // params.
                    if (stepView instanceof ViewGroup) {
                        ViewGroup parentLayout = (ViewGroup) stepView;
                        if (parentLayout.getChildCount() > 0) {
                            View childLayout = parentLayout.getChildAt(0);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            childLayout.setLayoutParams(layoutParams);
                        }
                    }

                    // right margin is allocated if this is the last item in the horizontal list
                    int right = (int) DisplayUtils.dpToPx(step.layout.margins[1]);
                    int left = (int) DisplayUtils.dpToPx(step.layout.margins[3]);
                    // With 3 columns, step margins left 12 and right 12, and spacing 10: column 0
                    // gets left 12, right 0; column 1 gets left 10, right 0; column 2 gets left
                    // 10, right 12 (all in dp, converted to pixels).
                    int spacing = col != 0 ? (int) DisplayUtils.dpToPx(gridStyle.horizontalSpacing) : 0;

                    // Factoring both margin and spacing
                    left = col != 0 ? spacing : left;
                    right = col == itemsPerRow - 1 ? right : 0;

                    // Only rows after the first get vertical spacing above them.
                    int top = row != 0 ? (int) DisplayUtils.dpToPx(gridStyle.verticalSpacing) : 0;
                    params.setMargins(left, top, right, 0);

                    stepView.setLayoutParams(params);
                    rowLayout.addView(stepView);
                }
            }

            mainContainer.addView(rowLayout);
        }

        // The background is applied only when the style's color string passes the validity check;
        // otherwise none is set.
        if (ColorHelper.isValidColor(styles.backgroundColor)) {
            mainContainer.setBackgroundColor(Color.parseColor(styles.backgroundColor));
        }

        // The corner radius and elevation are applied to the row container, with the elevation
        // derived from the item height.
        float corner = PipViewFactory.getCornerRadius(context, 0f);
        float elevation = PipViewFactory.getElevation(context, (float) itemHeight);
        PipViewFactory.applyShape(mainContainer, corner, elevation);

        // Scroll the grouped pips horizontally
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        // The tag ties this scroll view to the element, so saveScrollPosition and
        // restoreScrollPosition can find it among the children.
        scrollView.setTag("PL_SwipeStripScrollView_" + elementId);
        scrollView.setHorizontalScrollBarEnabled(false);
        // The scroll view's height is fixed to one item height in dp.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) DisplayUtils.dpToPx((float) itemHeight)
        );
        scrollView.setLayoutParams(scrollParams);
        scrollView.addView(mainContainer);
        return scrollView;
    }

    /**
     * Stores the offset only when the strip is wider than its viewport, since a strip that cannot
     * scroll has nothing to keep; otherwise, and on any error, it stores 0.
     */
    public final void saveScrollPosition() {
        try {
            HorizontalScrollView scrollView = this.findViewWithTag("PL_SwipeStripScrollView_" + elementId);
            if (scrollView != null) {
                View child = scrollView.getChildAt(0);
                if (child != null && child.getWidth() > scrollView.getWidth()) {
                    scrollPosition = scrollView.getScrollX();
                } else {
                    scrollPosition = 0;
                }
            } else {
                scrollPosition = 0;
            }
        } catch (Exception e) { DebugHelper.logException(e); scrollPosition = 0;}
    }

    /**
     * Scrolls after layout, through post, and clamps to the scrollable range. For example, a saved
     * 600 with content 900 wide and viewport 400 gives maxScroll 500, so it scrolls to and stores
     * 500.
     */
    public final void restoreScrollPosition() {
        if (scrollPosition <= 0) return;

        HorizontalScrollView scrollView = this.findViewWithTag("PL_SwipeStripScrollView_" + elementId);
        if (scrollView == null) return;

        scrollView.post(() -> {
            try {
                View child = scrollView.getChildAt(0);
                if (child != null) {
                    int contentWidth = child.getWidth();
                    int visibleWidth = scrollView.getWidth();
                    int maxScroll = Math.max(0, contentWidth - visibleWidth);

                    int targetPosition = Math.min(Math.max(scrollPosition, 0), maxScroll);
                    scrollView.scrollTo(targetPosition, 0);
                    scrollPosition = targetPosition;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Called when a fetch returns fewer than two widgets, so a later strip starts at its left
     * edge.
     */
    public final void resetScrollPosition() {
        scrollPosition = 0;
    }

    /**
     * Once set, change-driven refreshes call the host instead of reloading in place.
     */
    public void setWidgetReloadCallback(WidgetReloadCallback widgetReloadCallback) {
        this.widgetReloadCallback = widgetReloadCallback;
    }

    /**
     * Re-measures the current content at its present width with unspecified height, adds margins,
     * and reports only when both dp values are positive. Layout params that are not margin params
     * throw, and that is only logged.
     */
    public void reportDimensions() {
        if (widgetListener != null && contentView != null) {
            contentView.post(() -> {
                try {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                    int widthSpec = MeasureSpec.makeMeasureSpec(contentView.getWidth(), MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    contentView.measure(widthSpec, heightSpec);
                    int totalWidth = contentView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                    int totalHeight = contentView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                    int reportedHeight, reportedWidth;
                    reportedWidth = (int) DisplayUtils.pxToDp(totalWidth);
                    reportedHeight = (int) DisplayUtils.pxToDp(totalHeight);
                    if (reportedWidth > 0 && reportedHeight > 0) {
                        DebugHelper.log("Plotline Widget re-measure:" + reportedWidth + ", " + reportedHeight);
                        widgetListener.onWidgetReady(reportedWidth, reportedHeight);
                    }
                } catch (Exception e) { DebugHelper.logException(e); }
            });
        }
    }

    /**
     * The SDK callback holds only a weak reference, so it does not keep a detached widget alive.
     * If the widgets changed, the cached item height is dropped before refreshing.
     */
    public void registerCallback() {
        try {
            WeakReference<PlotlineWidget> weakRef = new WeakReference<PlotlineWidget>(PlotlineWidget.this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget widget = weakRef.get();
                if (widget != null) {
                    // The widget is refreshed only when the fetched widgets differ from the
                    // recorded ids. An unchanged fetch leaves the view as it is.
                    widget.checkForWidgetChange(widgetChanged -> {
                        if (widgetChanged) {
                            // Re-fetch baseHeight for new widget size
                            widget.baseHeight = 0;
                            // Runs after baseHeight is reset, so a strip rebuilt by the refresh
                            // recomputes its item height.
                            widget.refreshWidget();
                        }
                    });
                }
            });
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Later size reports go to this listener.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener listener) {
        widgetListener = listener;
    }

    /**
     * Updates the element id and tag, then renders in full with simpleLoadView true, so the widget
     * is cleared at once.
     */
    public void setElementId(String elementId) {
        try {
            DebugHelper.log("setElementId called for " + elementId);
            this.elementId = elementId;
            this.setTag(this.elementId);
            // Render once the element id is known
            this.renderView();
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /***********************************************/
    /****** CONTROLLERS ***********/
    /***********************************************/
    public void reload() {
        // Reloads with simpleLoadView false: old content stays until the fetch returns, and
        // loadSingleWidget applies the preloaded height itself.
        this.renderView(false);
    }

    // Reloads through the reload callback if one is set, else reloads in place
    public void refreshWidget() {
        try {
            // Exceptions from the host callback are caught and logged.
            if (widgetReloadCallback != null) widgetReloadCallback.onReload();
            else this.reload();
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * trackingData and widgetConfig are kept. With empty id sets, the next change check reports a
     * change for any non-empty DEFAULT or group result.
     */
    public void clearWidgetState() {
        try {
            widgetIds.clear();
            stepIds.clear();
            storyIds.clear();
            variantId = null;
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * One refresh tick. A changed widget triggers refreshWidget instead of rescheduling; the load
     * path that runs next starts the loop again where the configuration calls for it.
     */
    public void intervalFunction(int intervalMs) {
        checkForWidgetChange(widgetChanged -> {
            // Stop looping if the widget has changed, else continue
            try {
                if (widgetChanged) {
                    refreshWidget();
                } else {
                    runRefreshLoop(intervalMs);
                }
            } catch (Exception e) { DebugHelper.logException(e); }
        });
    }

    /**
     * Does nothing while refreshHandler is null, that is before a load path creates it or after
     * the widget is detached.
     */
    public void runRefreshLoop(int intervalMs) {
        if (refreshHandler != null) {
            try {
                // Remove any previously queued runnable
                if (refreshRunnable != null) {
                    refreshHandler.removeCallbacks(refreshRunnable);
                }

                // The interval is captured in the new runnable, so each tick reschedules with the
                // same value.
                refreshRunnable = () -> intervalFunction(intervalMs);

                // Post the runnable with a delay of the provided intervalMs
                refreshHandler.postDelayed(refreshRunnable, intervalMs);
            } catch (Exception e) { DebugHelper.logException(e); }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops every pending tick and the handler, so runRefreshLoop does nothing until a later
        // load path creates a new handler.
        super.onDetachedFromWindow();
        try {
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
                refreshHandler = null;
            }
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Acts only when no height animation is pending and a positive preloaded height exists for
     * this element. For example, 180 sets the minimum height to dpToPx(180) pixels and sizes the
     * loader the same way.
     */
    public void setPreloadedHeight(String loaderUrl) {
        try {
            if (!shouldSkipAnimation()) {
                return;
            }

            if (!Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                return;
            }

            Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
            if (preloadedHeight == null) {
                return;
            }

            // The negated comparison also rejects NaN along with zero and negative values.
            if (!(preloadedHeight > 0)) return;

            // Android requires the height to be in pixels
            DebugHelper.log("[Preloaded Height] Setting preloaded height " + preloadedHeight);
            this.setMinimumHeight((int) DisplayUtils.dpToPx(preloadedHeight.floatValue()));

            // Show the loader animation if a URL is given
            try {
                // renderView passes an empty string, which reserves the height without a loader.
                if (loaderUrl != null && !loaderUrl.isEmpty()) {
                    // Loops the loader until resetPreloadedHeight removes it.
                    loaderView = new LottieAnimationView(this.getContext());
                    loaderView.setRepeatCount(LottieDrawable.INFINITE);
                    LottieHelper.loadAnimation(this.getContext(), loaderView, loaderUrl);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) DisplayUtils.dpToPx(preloadedHeight.floatValue()));
                    params.gravity = Gravity.CENTER;
                    loaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loaderView.setLayoutParams(params);
                    loaderView.playAnimation();
                    this.addView(loaderView);
                }
                // For flutter only
                if (loaderView != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                    loaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (loaderView != null) {
                                // avoid multiple calls
                                loaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) loaderView.getLayoutParams();
                                int totalWidth = loaderView.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                                int totalHeight = loaderView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                                int reportedHeight, reportedWidth;
                                reportedWidth = (int) DisplayUtils.pxToDp(totalWidth);
                                reportedHeight = (int) DisplayUtils.pxToDp(totalHeight);
                                DebugHelper.log("Plotline Widget:"+reportedWidth+", "+reportedHeight);
                                if (widgetListener != null) widgetListener.onWidgetReady(reportedWidth, reportedHeight);
                            }
                        }
                    });
                }
            } catch (Exception e) { DebugHelper.logException(e); }
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Uses the same gate as setPreloadedHeight. The minimum height goes back to 0 and the loader
     * is removed only when no height animation is pending.
     */
    public void resetPreloadedHeight() {
        try {
            if (!shouldSkipAnimation()) return;

            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + preloadedHeight);
                    this.setMinimumHeight(0);
                }
            }

            if (loaderView != null) {
                this.removeView(loaderView);
                loaderView = null;
            }
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Full render: clears the widget and reserves the preloaded height before fetching.
     */
    public void renderView() {
        this.renderView(true);
    }

    /**
     * simpleLoadView true clears the views and sets the preloaded height before the fetch. false
     * keeps the current views until the fetch result arrives and then removes them.
     */
    public void renderView(Boolean simpleLoadView) {
        try {
            Context context = this.getContext();
            // Recorded on each render, before any fetch.
            Plotline.getInstance().setTotalRamInMB(context);

            DebugHelper.log("renderView called for " + this.elementId);
            // Auto-fetch the element ID if not set
            if (this.elementId == null) {
                try {
                    // For example, a view declared with id home_banner yields "home_banner". A
                    // view without an id throws NotFoundException, which is logged, and elementId
                    // stays null, so nothing renders.
                    this.elementId = this.getResources().getResourceEntryName(this.getId());
                } catch (Resources.NotFoundException e) {  DebugHelper.logException(e); }
            }

            // When neither render flag nor initialization holds, nothing happens; the ready
            // listener calls renderView again later.
            if (PlotlineUtils.isRenderEnabled() || Plotline.getInstance().getInitialized()) {
                if (simpleLoadView) {
                    this.removeAllViews();
                    this.setPreloadedHeight("");
                }

                if (this.elementId != null) {
                    // Make flow view for test user
                    if (Plotline.getInstance().getIsTestUser()) {
                        // Process height and reset to pre-loaded
                        if (!simpleLoadView) {
                            // Test users see a labeled placeholder instead of fetched content, so
                            // the old views are cleared here on reloads.
                            this.removeAllViews();
                        }
                        // Drops the preloaded height and loader, since the placeholder has its own
                        // size.
                        this.resetPreloadedHeight();
                        TextView view = new TextView(this.getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        view.setLayoutParams(params);
                        view.setPadding(0, (int) DisplayUtils.dpToPx(20), 0, (int) DisplayUtils.dpToPx(20));

                        // Set the text and style for the view
                        String text = "Plotline Widget: " + this.elementId;
                        view.setText(text);
                        view.setGravity(Gravity.CENTER);
                        // Light purple background with purple text marks the placeholder.
                        view.setBackgroundColor(Color.parseColor("#e8e6f7"));
                        view.setTextColor(Color.parseColor("#6255ff"));

                        // Add the view to the layout
                        this.addView(view);

                        // Reports the placeholder size once, after its first layout.
                        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                                int totalWidth = view.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                                int totalHeight = view.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                                int reportedHeight, reportedWidth;
                                reportedWidth = (int) DisplayUtils.pxToDp(totalWidth);
                                reportedHeight = (int) DisplayUtils.pxToDp(totalHeight);
                                DebugHelper.log("Plotline Widget:"+reportedWidth+", "+reportedHeight);
                                if (widgetListener != null) widgetListener.onWidgetReady(reportedWidth, reportedHeight);
                            }
                        });
                    } else {
                        // The fetch runs through TaskExecutor, and WidgetFetcher hands the widgets
                        // to this callback on the main thread (onPostExecute); loadView,
                        // loadGroupedView and buildWidgetView still post their view work to the
                        // main looper themselves.
                        TaskExecutor.execute(new WidgetFetcher(getContext(), this.elementId, groupedWidgets -> {
                            // Check if group is being re-rendered and store the frontend scroll position for the swipe strip
                            if (groupedWidgets.size() > 1) {
                                saveScrollPosition();
                            } else {
                                // A single or empty result drops any saved offset.
                                resetScrollPosition();
                            }

                            if (!simpleLoadView) {
                                // On reloads, old content is removed only now that new data has
                                // arrived, so the previous view stays on screen during the fetch.
                                this.removeAllViews();
                            }

                            // Clears ids first, so the recorded ids reflect only this fetch.
                            clearWidgetState();
                            if (groupedWidgets.isEmpty()) {
                                // Still check for updates to initiate the refresh loop incase required
                                showEmptyState();
                            } else if (groupedWidgets.size() == 1) {
                                // simpleLoadView becomes initialLoad, which decides whether
                                // loadSingleWidget applies the preloaded height.
                                loadSingleWidget(simpleLoadView, groupedWidgets.get(0));
                            } else {
                                loadGroupedWidgets(groupedWidgets);
                            }
                        }));
                    }
                }
            }
        } catch (Exception e) { DebugHelper.logException(e); }
    }

    /**
     * Fetches again and reports whether the result differs from the recorded ids. Empty results
     * count as changed. Groups compare step id sets. STORIES compares story id sets. DEFAULT
     * requires widgetIds to equal exactly [widgetId] and stepIds to equal exactly {stepId}. For
     * example, recorded w1 and s1 against a fetched w1 with s2 reports a change.
     */
    public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
        TaskExecutor.execute(new WidgetFetcher(getContext(), this.elementId, groupedWidgets -> {
            if (groupedWidgets.isEmpty()) {
                if (listener != null) listener.didWidgetChange(true);
            } else if (groupedWidgets.size() > 1) {
                Set<String> newStepIds = new HashSet<>();
                for (WidgetData w : groupedWidgets) {
                    if (w.step != null) newStepIds.add(w.step.id);
                }
                if (listener != null) listener.didWidgetChange(!stepIds.equals(newStepIds));
            } else {
                WidgetData groupedWidget = groupedWidgets.get(0);
                // A widget with neither a step nor stories counts as changed, which leads to a
                // reload into the empty state.
                if (groupedWidget == null || (groupedWidget.step == null && !groupedWidget.storyGroup.hasStories)) {
                    if (listener != null) listener.didWidgetChange(true);
                    return;
                }
                switch (groupedWidget.type) {
                    case "STORIES":
                        // Stop rendering if legacy material
                        if (Plotline.getInstance().getShouldUseLegacyMaterial()) return;

                        Set<String> newStoryIds = PlotlineUtils.getStoryIds(groupedWidget.storyGroup.stories);
                        if (!storyIds.equals(newStoryIds)) {
                            if (listener != null) listener.didWidgetChange(true);
                        } else {
                            if (listener != null) listener.didWidgetChange(false);
                        }
                        break;
                    case "DEFAULT":
                        // A list comparison, so a list holding anything other than exactly this
                        // one id, empty included, counts as changed.
                        boolean didWidgetChange = !widgetIds.equals(Collections.singletonList(groupedWidget.widgetId));
                        // Step ids are compared only when the fetched widget has a step.
                        didWidgetChange = didWidgetChange || (groupedWidget.step != null && !stepIds.equals(Collections.singleton(groupedWidget.step.id)));
                        if (listener != null) listener.didWidgetChange(didWidgetChange);
                }
            }
        }));
    }

    /**
     * Builds the step view on the main looper. transitionTo is the target height in dp for
     * animateInWidget.
     */
    public void loadView(FlowStep step, double transitionTo) {
        // Since some of these functions could be triggered from a BG thread,
        // hence making them to explicitly run on the main thread
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> {
            try {
                // Effect handling matches the other handlers; the click event below reads the
                // widget id, variant and tracking data from instance fields.
                View stepView = PipViewFactory.createView(getContext(), step, (stepId, actionId, effect, payload, platform, goToNext, closeStory) -> {
                    String ctaLink = null;
                    if (effect != null) {
                        switch (effect) {
                            // Opens the payload URI only for the ANDROID platform.
                            case "REDIRECT":
                                if (payload != null && platform.equals("ANDROID")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(payload));
                                        Track.findActivity(getContext()).startActivity(intent);
                                    } catch (Exception e) {  DebugHelper.logException(e); }
                                }
                                break;

                            // Passes the flattened JSON payload to the redirect listener, if one
                            // is set.
                            case "CALLBACK":
                                if (payload != null && platform.equals("ANDROID")) {
                                    try {
                                        JSONObject redirectPayload = new JSONObject(payload);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            // Making a map from JSON payload
                                            HashMap<String, String> parsedPayload = new HashMap<>();
                                            for (Iterator<String> it = redirectPayload.keys(); it.hasNext(); ) {
                                                String plKey = it.next();
                                                parsedPayload.put(plKey, redirectPayload.getString(plKey));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(parsedPayload);
                                        }
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            case "IDENTIFY_USER":
                                if (payload != null) {
                                    try {
                                        Plotline.identify(new JSONObject(payload));
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // Forwards the payload as the click event's ctaLink.
                            case "REWARD":
                                if (payload != null && platform.equals("ANDROID")) {
                                    ctaLink = payload;
                                }
                                break;

                            case "REQUEST_PUSH_PERMISSION":
                                if (payload != null) {
                                    try {
                                        PlotlinePush.requestPushPermission(Track.findActivity(getContext()));
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            case "REDIRECT_TO_SETTINGS":
                                if (payload != null) {
                                    try {
                                        PlotlinePush.redirectToSettings(Track.findActivity(getContext()));
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // Copies copyText and shows copyToast; a missing key stops at the
                            // first failing read.
                            case "COPY_TEXT":
                                if (payload != null) {
                                    try {
                                        JSONObject copyPayload = new JSONObject(payload);
                                        Activity activity = Track.findActivity(getContext());
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", copyPayload.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, copyPayload.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;

                            // Tracks eventName with optional properties.
                            case "TRACK_EVENT":
                                if (payload != null) {
                                    try {
                                        JSONObject trackPayload = new JSONObject(payload);
                                        String eventName = trackPayload.getString("eventName");
                                        JSONObject eventProps = new JSONObject();
                                        if (trackPayload.has("properties")) eventProps = trackPayload.getJSONObject("properties");
                                        Plotline.track(eventName, eventProps);
                                    } catch (Exception e) { DebugHelper.logException(e); }
                                }
                                break;
                        }
                    }

                    if (effect != null) {
                        // Uses the first recorded widget id, or an empty string when state was
                        // cleared.
                        String widgetId = !widgetIds.isEmpty() ? widgetIds.get(0) : "";
                        ApiClient.sendEvent(
                                widgetId,
                                step.id,
                                step,
                                variantId,
                                "click",
                                actionId,
                                effect.equals("END") || effect.equals("REDIRECTANDEND"),
                                ctaLink,
                                effect,
                                payload,
                                trackingData);
                    }
                });

                // Set before the null check, so contentView is null after a failed build and
                // reportDimensions then does nothing.
                contentView = stepView;
                // Wrap everything - check first if step view is null
                if (stepView == null) {
                    if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
                    return;
                }

                // Process height and reset to pre-loaded
                this.removeAllViews();

                // Only show the step if it belongs to this element
                if (step != null && step.elementId != null && this.elementId != null && step.elementId.equals(this.elementId)) {
                    // Only a step tagged with this element is shown; the animation or the layout
                    // listener reports its size.
                    boolean isTransitioning = animateInWidget(stepView, transitionTo);

                    // The animation reports the size itself, else report it once laid out
                    if (!isTransitioning) stepView.getViewTreeObserver().addOnGlobalLayoutListener(new StepLayoutListener());

                } else {
                    // A step for another element clears state and reports an empty widget.
                    clearWidgetState();
                    if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
                }
            } catch (Exception e) { DebugHelper.logException(e); }
        });
    }

    /**
     * Shows all steps in one row, one column per step, with 10 dp spacing. The first step's layout
     * style sets the strip background.
     */
    public void loadGroupedView(List<FlowStep> steps, List<WidgetData> widgets) {
        // Since some of these functions could be triggered from a BG thread,
        // hence making them to explicitly run on the main thread
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> {
            try {
                // A single row with one column per step
                GridSettings grid = new GridSettings();
                grid.rows = 1;
                grid.columns = steps.size();
                grid.horizontalSpacing = 10;
                grid.verticalSpacing = 10;
                // The widget list is passed alongside the steps and read by the same index.
                View stripView = buildSwipeStrip(this.getContext(), steps.get(0).layout.style, steps, grid, widgets);
                contentView = stripView;
                // A null strip reports an empty widget and leaves the current views in place.
                if (stripView == null) {
                    if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
                    return;
                }
                // Removes old views only after the new strip was built.
                this.removeAllViews();

                // baseHeight being passed as an approximate size for transition
                boolean isTransitioning = animateInWidget(stripView, baseHeight);
                // The animation reports the size itself, else report it once laid out
                if (!isTransitioning) stripView.getViewTreeObserver().addOnGlobalLayoutListener(new GroupLayoutListener());
            } catch (Exception e) {
                // On failure the widget reports empty, tries to keep the scroll offset, and clears
                // ids and the preloaded height, so the next change check triggers a reload.
                DebugHelper.logException(e);

                if (widgetListener != null) widgetListener.onWidgetReady(0, 0);
                // Try to restore scroll position if possible
                restoreScrollPosition();
                // Clear everything so it can be refreshed for the next change
                clearWidgetState();
                resetPreloadedHeight();
            }
        });
    }

    // Reports the size of the story content once it is laid out
    class StoryLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Removes itself on the first layout pass, so each render reports once.
         */
        @Override
        public void onGlobalLayout() {
            if (contentView == null) return;
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int reportedWidth = (int) DisplayUtils.pxToDp(contentView.getWidth());
            int reportedHeight = (int) DisplayUtils.pxToDp(contentView.getHeight());
            DebugHelper.log("Plotline Widget:" + reportedWidth + ", " + reportedHeight);
            if (widgetListener != null) widgetListener.onWidgetReady(reportedWidth, reportedHeight);
        }
    }

    // Reports the size of a single step once it is laid out
    class StepLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Reports once after layout, like StoryLayoutListener.
         */
        @Override
        public void onGlobalLayout() {
            if (contentView == null) return;
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int reportedWidth = (int) DisplayUtils.pxToDp(contentView.getWidth());
            int reportedHeight = (int) DisplayUtils.pxToDp(contentView.getHeight());
            DebugHelper.log("Plotline Widget:" + reportedWidth + ", " + reportedHeight);
            if (widgetListener != null) widgetListener.onWidgetReady(reportedWidth, reportedHeight);
        }
    }

    // Reports the size of the swipe strip once it is laid out and restores its scroll position
    class GroupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Restores the scroll offset after reporting, once the strip's widths are known.
            if (contentView == null) return;
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int reportedWidth = (int) DisplayUtils.pxToDp(contentView.getWidth());
            int reportedHeight = (int) DisplayUtils.pxToDp(contentView.getHeight());
            DebugHelper.log("Plotline Widget:" + reportedWidth + ", " + reportedHeight);
            if (widgetListener != null) widgetListener.onWidgetReady(reportedWidth, reportedHeight);
            restoreScrollPosition();
        }
    }

    public interface RenderListener {
        void onLayoutReady();
    }
}
