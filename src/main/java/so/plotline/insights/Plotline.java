/*
 * Holds the process-wide state of an in-app analytics and campaign SDK in one lazily created
 * singleton, and exposes the static entry points a host app calls. init works on a new thread in a
 * fixed order: it sets up preferences and RAM info, applies an endpoint stashed by the
 * four-argument init, adopts or registers an ActivityCallback for lifecycle events, records the
 * user id, and then hands off to Init.init. track, identify and trackPage forward to Track and
 * Identify, and trackPage also restarts the ElementSearchTask for the new page. Events meant for
 * the host listener are persisted in preferences while no listener is set, and replayed by
 * flushPendingEvents once setPlotlineEventsListener runs. Most of the rest is configuration fields
 * with getters and setters, which other classes read through getInstance.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.PendingEventStore;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.UserDataCleaner;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.FlowViews.Stories.StoryPresenter;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.ModalFactory;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.DefaultAttributes;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.MockStudyData;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.DecisionScheduler;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Only getInstance, queuePendingEvent, flushPendingEvents and initializeDb are synchronized. Other
 * fields are written from the init thread, background tasks and the main thread without a lock.
 * Most getters hand out the live field rather than a copy.
 */
public class Plotline {
    /**
     * Public and static, but meant to be created only through getInstance. Assigning it directly
     * bypasses the lock there, and every static method below reads it.
     */
    public static Plotline instance;
    /**
     * An empty key marks a process where neither init nor restoreStored has filled it.
     * restoreStored uses this emptiness as its only guard.
     */
    public String apiKey = "";
    /**
     * Replaced during init when a pendingEndpoint was stashed, or by restoreStored from the
     * "endpoint" preference. Otherwise this default stays.
     */
    public String endpoint = "https://api.insights.example";
    /**
     * Only grows through setDisabledStepTypes. enableAllCampaignTypes is the only place that
     * empties it.
     */
    public Set<String> disabledStepTypes = new HashSet<>();
    /**
     * A boxed flag that logout sets to false. registerWidgetReadyCallback queues callbacks only
     * while it is false.
     */
    public Boolean initialized = false;
    public Boolean isFeatureFlagsLoaded = false;
    /**
     * Read through getStudyShown, which also reports true whenever shouldDisablePlotline is set.
     */
    public Boolean studyShown = false;
    public Boolean isWidgetPreloadEnabled = false;
    public Boolean shouldDisablePlotline = false;
    public Boolean shouldDetectOverlappingFragments = false;
    public Boolean shouldRegisterAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public Boolean shouldEnableDebug = false;
    public Boolean shouldEnableDebugEvents = false;
    /**
     * Used as a concurrent set: every value stored is true, and only the keys matter to
     * getEnabledAnalyticsCodes.
     */
    public ConcurrentHashMap<String, Boolean> enabledAnalyticsCodes = new ConcurrentHashMap<>();
    public Boolean shouldEnableImageFail = true;
    public Boolean shouldEnableSmoothBackdropTransition = true;
    public Boolean shouldReevaluateUserFilterOnShow = false;
    public long searchIntervalMillis = 1000;
    public long scrollIntervalMillis = 500;
    /**
     * Stays -1 until setTotalRamInMB gets memory info. It also stays -1 when getMemoryInfo returns
     * null or throws.
     */
    public long totalRamInMB = -1;
    public IdentityManager identityManager = new IdentityManager();
    /**
     * Filled by sendEventData from whatever context reaches it. getActivityContext prefers it over
     * the resumed activity, and getApplicationContext casts it to Application.
     */
    public Context appContext;
    public DefaultAttributes defaultAttributes = new DefaultAttributes();
    /**
     * Defaults to "en". setsLocale overwrites it and also sends the new value as a "locale"
     * attribute through identify.
     */
    public String locale = "en";
    public Set<String> events = new HashSet<>();
    public Set<String> attributes = new HashSet<>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    public String metricEventsType = "NONE";
    public int eventTimestampsLimit = 50;
    public Set<String> metricEvents = new HashSet<>();
    public Set<String> realtimeAttributes = new HashSet<>();
    /**
     * A limit of 0 means unlimited: incrementSessionCount then leaves sessionCount alone, and
     * hasExceededFlowsLimit returns false.
     */
    public int sessionLimit = 0;
    public int sessionCount = 0;
    public Set<String> storedEvents = new HashSet<>();
    public Set<String> storedAttributes = new HashSet<>();
    public StudyStore studyStore = new StudyStore();
    public FlowStore flowStore = new FlowStore();
    public JourneyStore journeyStore = new JourneyStore();
    public FeatureFlagStore featureFlagStore;
    public ElementSearchTask elementSearchTask;
    public DecisionScheduler decisionTask;
    public ActivityCallback activityCallback;
    public UserDatabase userDb;
    /**
     * Capped at 15 entries by registerInitCallback. clearCallBacks swaps in a new list instead of
     * clearing this one.
     */
    public List<InitCallback> initCallbacks = new ArrayList<>();
    /**
     * Static so it can be set before the init thread starts. init applies it once and then nulls
     * it.
     */
    public static String pendingEndpoint;
    /**
     * Created and registered by registerApplication. init adopts it as activityCallback when none
     * is set yet, so the same Application does not get a second callback.
     */
    public static ActivityCallback pendingActivityCallback;
    /**
     * Capped at 15 entries. setOnFeatureFlagsLoadedListener only touches it from the main thread.
     */
    public List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners = new ArrayList<>();
    /**
     * Only appended while initialized is false; registerWidgetReadyCallback ignores callbacks
     * after that.
     */
    public List<PlotlineWidget.RenderListener> widgetReadyCallbacks = new ArrayList<>();
    public List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    public JSONObject preInitAttributes = new JSONObject();
    /**
     * When the list already holds 100 events, addPreInitEvent drops index 0 before appending. For
     * example, the 101st event evicts the first one, so the list never exceeds this size.
     */
    public final int maxPreInitEvents = 100;
    public List<AttributeMonitor> attributeMonitors = new ArrayList<>();
    public ColorHelper colorTheme = new ColorHelper();
    public int studyLandscapeWidth = -1;
    public Boolean isTestUser = false;
    public String testUserToken = "";
    public String currentPage = "";
    public String framework = "NATIVE";
    public FlowManager.PageListener pageListener = null;
    /**
     * Keyed by (current page, widget key), so the same widget key recorded on two pages gives two
     * entries. Each value carries the fragment name, the rectangle and the time it was recorded.
     */
    public Map<Pair<String, String>, ComposeCoordinate> composeCoordinates = new HashMap<>();
    public Set<String> composeWidgets = new HashSet<>();

    public List<InitData> widgetsData = new ArrayList<>();
    public PendingEventStore.WidgetsDataListener widgetsDataListener = null;
    public EventsBatchUploader eventsBatchUploader;
    public PlotlineEventsListener plotlineEventsListener = null;
    public PlotlineRedirectListener plotlineRedirectListener = null;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;

    public JSONObject pageCaptureUsers = null;

    public int minVideoAnalyticsDuration = 0;

    public boolean shouldDisableBackPressedListener = false;

    public boolean shouldPassthroughBackClicked = true;

    public boolean shouldAllowConcurrentTriggers = false;
    public boolean shouldCheckAccessibilityNodeInfo = true;

    public boolean shouldDisableFragmentExclusion = false;

    public boolean shouldDisableReflectionForLegacyCheck = false;
    public boolean shouldRegisterActivityEvents = true;
    public int dynamicWidgetRefreshIntervalMs = 1000;
    public boolean shouldRefreshDynamicWidgets = true;

    /**
     * These four concurrent maps are created here and only handed out through the getters further
     * down.
     */
    public ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Boolean> shouldAnimateMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Double> groupedWidgetScaleFactors = new ConcurrentHashMap<>();

    public boolean shouldPreserveWidgetHeightOnRebuild = false;

    public boolean shouldReportWidgetDimensionsOnImageLoad = true;

    public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
        getInstance().shouldDisableBackPressedListener = shouldDisableBackPressedListener;
    }

    public static void setShouldPassthroughBackClicked(boolean shouldPassthroughBackClicked) {
        getInstance().shouldPassthroughBackClicked = shouldPassthroughBackClicked;
    }

    /**
     * Stores the flag as the string "true" or "false" under "shouldScaleFontSize" in the
     * application's preferences, from a background task. A failure there is dropped without
     * logging. Because the write is asynchronous, an immediate getShouldScaleFontSize can still
     * read the previous value.
     */
    public static void setShouldScaleFontSize(final Context context, final boolean shouldScaleFontSize) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    PrefsStore.putString(context.getApplicationContext(), "shouldScaleFontSize", String.valueOf(shouldScaleFontSize));
                } catch (Exception e) {
                    // Ignore
                }
                return null;
            }
        });
    }

    /**
     * Reads through getActivityContext. It therefore returns false before any context has been
     * cached or any activity resumed, when the key was never written, and on any exception.
     */
    public static boolean getShouldScaleFontSize() {
        try {
            Context context = Plotline.getInstance().getActivityContext();
            if (context == null) {
                return false;
            }
            return Boolean.parseBoolean(PrefsStore.getString(context, "shouldScaleFontSize", "false"));
        } catch (Exception e) {
            return false;
        }
    }

    public static void addComposeCoordinates(String widgetKey, RectF coordinates) {
        // Records the coordinates with an empty fragment name.
        Plotline.addComposeCoordinates(widgetKey, "", coordinates);
    }

    /**
     * The key uses the page that is current when this runs, so it should follow the trackPage call
     * for that page. Nothing is stored while the SDK is disabled, and exceptions are only logged.
     */
    public static void addComposeCoordinates(String widgetKey, String fragmentName, RectF coordinates) {
        try {
            if (!Plotline.getInstance().getShouldDisablePlotline()) {
                Plotline.getInstance().getComposeCoordinates().put(new Pair<>(Plotline.getInstance().getCurrentPage(), widgetKey), new ComposeCoordinate(fragmentName, coordinates, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Builds the key from the current page, so it removes only the entry recorded under that page.
     * An entry stored while another page was current stays in the map.
     */
    public static void removeComposeCoordinates(String widgetKey) {
        Plotline.getInstance().getComposeCoordinates().remove(new Pair<>(Plotline.getInstance().getCurrentPage(), widgetKey));
    }

    public static void addComposeWidget(String widgetKey) {
        Plotline.getInstance().getComposeWidgets().add(widgetKey);
    }

    /**
     * A directly constructed instance is separate from the one the static methods use; only
     * getInstance yields the shared object.
     */
    public Plotline() {
    }

    /**
     * Lazily creates the singleton; the lock keeps two threads that call it first at the same time
     * on one instance.
     */
    public static synchronized Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Writes the device id to preferences and then calls init, both inside the same background
     * task, so the id is stored before init's own thread starts. An empty id leaves any stored id
     * in place. A null id makes isEmpty throw; that is logged, and init still runs.
     */
    public static void initAnonymousUser(final Context context, final String sApiKey, final String deviceId) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    if (!deviceId.isEmpty()) {
                        PrefsStore.putString(context, "deviceId", deviceId);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                Plotline.init(context, sApiKey);
                return null;
            }
        });
    }

    public static void initAnonymousUser(Context context, String sApiKey) {
        // Passes an empty device id, so no "deviceId" preference is written.
        Plotline.initAnonymousUser(context, sApiKey, "");
    }

    public static void init(Context context, String sApiKey) {
        // An empty user id goes to IdentityManager.setUserId.
        Plotline.init(context, sApiKey, "");
    }

    public static void init(Context context, String sApiKey, String userId) {
        // Each call starts its own plain thread, so the steps below never run on the caller's
        // thread. Repeated calls race with each other.
        new Thread(() -> {
            try {
                // Preferences are initialised before anything else reads them. If this block
                // throws, the thread returns and none of the later steps run.
                if (context != null) {
                    PrefsStore.init(context.getApplicationContext());
                    getInstance().setTotalRamInMB(context);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
                return;
            }

            try {
                // pendingEndpoint is only set by the four-argument init. Clearing it after use
                // means a later three-argument init keeps the endpoint already applied.
                if (pendingEndpoint != null) {
                    getInstance().setEndpoint(pendingEndpoint);
                    pendingEndpoint = null;
                }

                // The callback from registerApplication is already registered with the
                // Application, so it is only adopted here, not registered again.
                if (pendingActivityCallback != null && getInstance().activityCallback == null) {
                    // Assume that ActivityCallback is already registered for the activity
                    getInstance().activityCallback = pendingActivityCallback;
                    pendingActivityCallback = null;
                } else if (context != null && context.getApplicationContext() != null && getInstance().activityCallback == null) {
                    // register lifecycle callbacks
                    getInstance().activityCallback = new ActivityCallback();
                    // The application context of an activity or service is the Application, so
                    // this cast normally holds. If it throws, the outer catch logs it and the
                    // thread returns before identity setup.
                    Application application = (Application) context.getApplicationContext();

                    // track for initial case
                    final Activity inputActivity = Track.findActivity(context);

                    // The activity passed to init may already be resumed, so its resume event
                    // would never reach the new callback. That resume is replayed once on the main
                    // looper, because this code runs on a background thread.
                    try {
                        if (inputActivity != null && getInstance().activityCallback != null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    getInstance().activityCallback.trackActivityResume(inputActivity);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            });
                        }
                    } catch (NullPointerException e) {
                        DebugHelper.logException(e);
                    }

                    // Registers both the lifecycle and the component callbacks. If either fails,
                    // the thread returns, which skips setting the user and Init.init.
                    try {
                        if (getInstance().activityCallback != null) {
                            application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
                            application.registerComponentCallbacks(getInstance().activityCallback);
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                        return;
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
                return;
            }
            // The user id is set and the logout flag is queued to be cleared before Init.init
            // runs. Init.init is called only when both the context and the key are non-null.
            try {
                getInstance().getIdentityManager().setUserId(context, userId);
                getInstance().saveDidLogout(context, false);
                if (context != null && sApiKey != null) {
                    // Passes the id read back from IdentityManager, not the userId argument.
                    Init.init(context, sApiKey, getInstance().getIdentityManager().getUserId());
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }).start();
    }

    public static void init(Context context, String sApiKey, String userId, String url) {
        // The url is stashed in a static field, and the init thread moves it into endpoint before
        // anything else uses it.
        pendingEndpoint = url;
        Plotline.init(context, sApiKey, userId);
    }

    /**
     * The four track overloads ignore a null event name. The other arguments are passed to
     * Track.trackEvent unchanged.
     */
    public static void track(String eventName) {
        if (eventName != null) {
            Track.trackEvent(eventName);
        }
    }

    public static void track(String eventName, Context context) {
        if (eventName != null) {
            // The variant without properties passes null properties together with the context.
            Track.trackEvent(eventName, null, context);
        }
    }

    public static void track(String eventName, JSONObject eventPropertiesJSON) {
        if (eventName != null) {
            Track.trackEvent(eventName, eventPropertiesJSON);
        }
    }

    public static void track(String eventName, JSONObject eventPropertiesJSON, Context context) {
        if (eventName != null) {
            Track.trackEvent(eventName, eventPropertiesJSON, context);
        }
    }

    /**
     * A null attribute object is ignored; otherwise the attributes go to Identify.setAttributes.
     */
    public static void identify(JSONObject attributePropertiesJSON) {
        if (attributePropertiesJSON != null) {
            Identify.setAttributes(attributePropertiesJSON);
        }
    }

    /**
     * Shows a bottom sheet built from MockStudyData's steps, and does nothing when the context
     * does not resolve to an activity. Like any dialog display, show() has to run on the main
     * thread.
     */
    public static void showMockStudy(Context context) {
        try {
            // Create a mock study
            List mockStudyData = MockStudyData.getMockSteps();
            Activity activity = Track.findActivity(context);
            if (activity == null) return;
            BottomSheetDialog mockStudyDialog = ModalFactory.create(activity, "mockStudy", mockStudyData, true, "Thanks for your input", false, "", 0);
            mockStudyDialog.show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Deprecated(forRemoval = true)
    public static void setLocale(String sLocale) {
        if (sLocale != null) {
            getInstance().setsLocale(sLocale);
        }
    }

    /**
     * The locale and its identify call take effect at once. The "locale" preference is written
     * later, from a background task.
     */
    public static void setLocale(final Context context, final String sLocale) {
        if (sLocale != null) {
            getInstance().setsLocale(sLocale);
            TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        PrefsStore.putString(context, "locale", sLocale);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    return null;
                }
            });
        }
    }

    public static void setColor(JSONObject jsonTheme) {
        // A null theme is ignored, and failures inside setColors are only logged.
        if (jsonTheme != null) {
            try {
                getInstance().colorTheme.setColors(jsonTheme);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public static void trackPage(String pageName) {
        if (pageName != null) {
            // Passes a null activity, so the element search starts without one.
            Plotline.trackPage(pageName, null);
        }
    }

    /**
     * Names are stored with an "a:" prefix. For example, "Home" becomes "a:Home", while "a:Home"
     * is left as it is, so a name is never prefixed twice.
     */
    public static void trackPage(String pageName, Activity inputActivity) {
        if (pageName != null) {
            try {
                if (!pageName.startsWith("a:")) {
                    pageName = "a:" + pageName;
                }
                // The page is set before tracking, so page listeners and later
                // addComposeCoordinates keys already see the new page.
                getInstance().setCurrentPage(pageName);
                Plotline.track(pageName);

                // The previous search is cancelled before a new one replaces it, so only one
                // search task per page is kept in elementSearchTask.
                if (getInstance().elementSearchTask != null) {
                    getInstance().elementSearchTask.cancel(true);
                }

                getInstance().elementSearchTask = new ElementSearchTask(pageName);

                getInstance().elementSearchTask.start(inputActivity);
                try {
                    // getStudyShown is also true while the SDK is disabled, so this check runs in
                    // that case as well.
                    if (getInstance().getStudyShown()) {
                        // pageName is reassigned above, so the lambda needs this effectively final
                        // copy.
                        final String finalPageName = pageName;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                FlowStep currentFlowStep = FlowManager.getInstance().currentFlowStep;
                                // Acts only when the current flow step has a navigation sequence
                                // and a non-null fallback sequence that lacks the new page. In
                                // that case trackCurrentScreen runs on the main thread.
                                if (currentFlowStep != null && !currentFlowStep.navigationSequence.isEmpty()) {
                                    List<String> fallbackSeq = currentFlowStep.fallbackSequence;
                                    if (fallbackSeq != null && !fallbackSeq.contains(finalPageName)) {
                                        ActivityCallback.trackCurrentScreen();
                                    }
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        });
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public static void setFramework(String framework) {
        // A null value is ignored and keeps the "NATIVE" default or an earlier value.
        if (framework != null) {
            getInstance().setPlotlineFramework(framework);
        }
    }

    /**
     * Registering here lets the callback see activities created before init runs. Calling this
     * twice registers two callbacks, but only the last one stays in pendingActivityCallback.
     */
    public static void registerApplication(Application application) {
        if (application != null) {
            pendingActivityCallback = new ActivityCallback();
            application.registerActivityLifecycleCallbacks(pendingActivityCallback);
            application.registerComponentCallbacks(pendingActivityCallback);
        }
    }

    public static boolean isPlotlineVisible() {
        // Also returns true while the SDK is disabled, because it reads the combined
        // getStudyShown.
        return getInstance().getStudyShown();
    }

    public static void debug(boolean shouldDebug) {
        getInstance().setShouldEnableDebug(shouldDebug);
    }

    public static void setWebView(WebView webView) {
        // A null WebView turns the bridge off. A non-null one is attached without an activity.
        try {
            if (webView != null) {
                WebViewBridge.getInstance().setWebView(webView, null);
            } else {
                WebViewBridge.getInstance().setEnabled(false);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Unlike the one-argument version, a null WebView here is ignored and leaves the bridge as it
     * is.
     */
    public static void setWebView(WebView webView, Activity activity) {
        try {
            if (webView != null) {
                WebViewBridge.getInstance().setWebView(webView, activity);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener listener) {
        // Passing null stores no listener; the flush that follows then returns at once and keeps
        // the queued events.
        Plotline.getInstance().plotlineEventsListener = listener;
        // Flush will call the listener, so OK to call directly in this thread
        Plotline.getInstance().flushPendingEvents();
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
        Plotline.getInstance().plotlineRedirectListener = listener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) {
        Plotline.getInstance().plotlineRedirectUrlListener = listener;
    }

    @Deprecated(forRemoval = true)
    public static void logout() {
        try {
            // Marks the SDK uninitialized and stops both background schedulers before the screen
            // is re-tracked and the pending-event store is overwritten.
            getInstance().setInitialized(false);
            EventsBatchUploader.stop();
            DecisionScheduler.stop();
            ActivityCallback.trackCurrentScreen();
            // Overwrite pending events with an empty list
            TaskExecutor.execute(new PendingEventStore(new JSONArray()));
            Activity activity = Plotline.getInstance().getResumedActivity();
            Plotline.getInstance().saveDidLogout(activity, true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Does the same teardown as the deprecated logout, but clears the stored identity and user
     * data in a background task. It does not write the didLogout flag.
     */
    public static void logout(final Context context) {
        try {
            getInstance().setInitialized(false);
            EventsBatchUploader.stop();
            DecisionScheduler.stop();
            ActivityCallback.trackCurrentScreen();
            // Overwrite pending events with an empty list
            TaskExecutor.execute(new PendingEventStore(new JSONArray()));

            TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        Plotline.getInstance().getIdentityManager().clearUser(context);
                        UserDataCleaner.clear(context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Disabling also stops the current element search (none until trackPage has run once).
     */
    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        try {
            getInstance().shouldDisablePlotline = shouldDisablePlotline;
            // The boxed argument is unboxed here. Disabling re-tracks the current screen and stops
            // the element search before reporting.
            if (shouldDisablePlotline) {
                ActivityCallback.trackCurrentScreen();
                if (getInstance().getElementSearchTask() != null) {
                    getInstance().getElementSearchTask().stop();
                }
                // An internal event is reported on every call, even when the value did not change.
                PlotlineUtils.trackInternalEvent("Plotline Disabled", new JSONObject(), new JSONObject());
            } else {
                PlotlineUtils.trackInternalEvent("Plotline Enabled", new JSONObject(), new JSONObject());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Adds to the types already disabled and never removes any; only enableAllCampaignTypes resets
     * the set. A null array is ignored.
     */
    public static void setDisabledStepTypes(String[] disabledStepTypes) {
        if (disabledStepTypes != null) {
            try {
                for (String type : disabledStepTypes) {
                    getInstance().disabledStepTypes.add(type);
                }
                // new JSONArray(Object) for an array exists only from API 19, so older devices
                // skip the internal event, though the types are still added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PlotlineUtils.trackInternalEvent("Plotline Disabled", new JSONObject().put("stepTypes", new JSONArray(disabledStepTypes)), new JSONObject());
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public static Set<String> getDisabledStepTypes() {
        return getInstance().disabledStepTypes;
    }

    public static void enableAllCampaignTypes() {
        // Empties the disabled set and reports one internal event flagged "allStepTypes".
        try {
            getInstance().disabledStepTypes.clear();
            PlotlineUtils.trackInternalEvent("Plotline Enabled", new JSONObject().put("allStepTypes", true), new JSONObject());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void notifyScroll() {
        // Does nothing until trackPage has created a search task.
        try {
            if (getInstance().elementSearchTask != null) {
                getInstance().elementSearchTask.onScroll();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void showStory(Context context, String storyId, String storySlideId) {
        try {
            StoryPresenter.show(context, storyId, storySlideId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void clearWidgetData(Context context) {
        try {
            PlotlineWidget.clearWidgetData(context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void setShouldDetectOverlappingFragments(boolean shouldDetectOverlappingFragments) {
        Plotline.getInstance().shouldDetectOverlappingFragments = shouldDetectOverlappingFragments;
    }

    /* FEATURE FLAGS */

    public static Boolean isFeatureEnabled(String featureKey) {
        // Returns false when the store throws; otherwise it returns what FeatureFlagStore reports.
        try {
            return FeatureFlagStore.isFeatureEnabled(featureKey);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    public static String getFeatureFlag(String featureKey) {
        // Returns null when the lookup throws, the same as the payload lookup below.
        try {
            return FeatureFlagStore.getFeatureFlag(featureKey);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    public static String getFeatureFlagPayload(String featureKey) {
        try {
            return FeatureFlagStore.getFeatureFlagPayload(featureKey);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Both the loaded check and the list update run on the main looper, so they never interleave
     * with each other. A listener is called at once if flags are already loaded. Otherwise it is
     * queued, and the 16th and later queued listeners are dropped without notice.
     */
    public static void setOnFeatureFlagsLoadedListener(FeatureFlagsLoadedListener listener) {
        try {
            // Run on main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null) return;
                if (Plotline.getInstance().getIsFeatureFlagsLoaded()) {
                    listener.onLoaded();
                } else if (Plotline.getInstance().featureFlagsLoadedListeners.size() < 15) {
                    Plotline.getInstance().featureFlagsLoadedListeners.add(listener);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /*
      Internal Context
     */

    public final Context getActivityContext() {
        // Stored application context takes precedence
        if (appContext != null) return appContext;
        // Falls back to the application context of the resumed activity. It returns null when no
        // context has been cached and no activity is resumed, for example before init registers
        // its callback.
        try {
            Activity activity = getResumedActivity();
            if (activity == null) return null;
            return activity.getApplicationContext();
        } catch (Exception e) {
            return null;
        }
    }

    /*
      Pending Events — persisted queue
     */

    public final synchronized void queuePendingEvent(String eventName, JSONObject properties) {
        // The queue is a JSON array string kept in the "pendingEvents" preference. Events are
        // dropped without notice when there is no context or no name.
        try {
            Context context = getActivityContext();
            if (context == null || eventName == null) return;
            String raw = PrefsStore.getString(context, "pendingEvents", "[]");
            JSONArray queue;
            // An unreadable stored value is replaced by an empty queue instead of failing the
            // call.
            try {
                queue = new JSONArray(raw);
            } catch (Exception e) {
                queue = new JSONArray();
            }
            JSONObject entry = new JSONObject();
            entry.put("name", eventName);
            // A null properties object is stored as JSONObject.NULL so the "props" key is always
            // present. The flush reads that back as null properties.
            entry.put("props", properties == null ? JSONObject.NULL : properties);
            entry.put("ts", System.currentTimeMillis());
            queue.put(entry);
            // Keeps only the newest 20 entries by dropping from the front. For example, 20 stored
            // entries plus one new one gives 21, one pass removes index 0, and 20 remain.
            int cap = 20;
            while (queue.length() > cap) {
                JSONArray trimmed = new JSONArray();
                for (int i = 1; i < queue.length(); i++) {
                    trimmed.put(queue.get(i));
                }
                queue = trimmed;
            }
            // The whole array is rewritten on every call.
            PrefsStore.putString(context, "pendingEvents", queue.toString());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Shares its lock with queuePendingEvent, so no entry can be appended between the read below
     * and the final clear.
     */
    public final synchronized void flushPendingEvents() {
        try {
            PlotlineEventsListener listener = plotlineEventsListener;
            // With no listener or no context it returns early, and the stored queue is kept for a
            // later flush.
            if (listener == null) return;
            Context context = getActivityContext();
            if (context == null) return;
            String raw = PrefsStore.getString(context, "pendingEvents", "[]");
            JSONArray queue;
            try {
                queue = new JSONArray(raw);
            } catch (Exception e) {
                queue = new JSONArray();
            }
            for (int i = 0; i < queue.length(); i++) {
                try {
                    JSONObject entry = queue.optJSONObject(i);
                    if (entry == null) continue;
                    // Entries without a name are skipped. A "props" value that is not an object is
                    // delivered as null.
                    String name = entry.optString("name", null);
                    Object propsObj = entry.opt("props");
                    JSONObject props = propsObj instanceof JSONObject ? (JSONObject) propsObj : null;
                    if (name == null) continue;
                    listener.onEvent(name, props);
                } catch (Exception e) {
                    // keep flushing others
                }
            }
            // The queue is cleared after the loop, so entries whose delivery threw are discarded
            // along with the delivered ones.
            PrefsStore.putString(context, "pendingEvents", "[]");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean getShouldDisableBackPressedListener() {
        return shouldDisableBackPressedListener;
    }

    public boolean getShouldPassthroughBackClicked() {
        return shouldPassthroughBackClicked;
    }

    public boolean getShouldCheckAccessibilityNodeInfo() {
        return shouldCheckAccessibilityNodeInfo;
    }

    public boolean getShouldDisableFragmentExclusion() {
        return shouldDisableFragmentExclusion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String sApiKey) {
        apiKey = sApiKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * In a process the system started (the push-amp worker, a push or its click) init has not run:
     * takes the endpoint, user id and api key the last init stored, and opens the database.
     */
    public static void restoreStored(Context context) {
        Plotline plotline = getInstance();
        // Returns at once when apiKey is already non-empty, whether init set it or an earlier
        // restore did. The current endpoint is the fallback when no endpoint was stored.
        if (context == null || !plotline.apiKey.isEmpty()) return;
        plotline.endpoint = PrefsStore.getString(context, "endpoint", plotline.endpoint);
        plotline.identityManager.init(context);
        plotline.initializeDb(context);
        // apiKey is restored last, and it is the guard above. If the stored key is empty, a later
        // call repeats the restore, and initializeDb then returns early because the database
        // already exists.
        plotline.apiKey = PrefsStore.getString(context, "apiKey", "");
    }

    public void setTotalRamInMB(Context context) {
        // Leaves totalRamInMB unchanged when memory info is missing or the lookup throws.
        try {
            PlotlineUtils.DeviceMemoryInfo memoryInfo = PlotlineUtils.getMemoryInfo(context);
            if (memoryInfo != null) {
                totalRamInMB = memoryInfo.totalMb;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public long getTotalRamInMB() {
        return totalRamInMB;
    }

    public void setEndpoint(String sEndpoint) {
        endpoint = sEndpoint;
    }

    /*
      DefaultAttributes
     */

    public DefaultAttributes getDefaultAttributes() {
        return defaultAttributes;
    }

    public void setDefaultAttributes(String sAppVersion, String sAndroidVersion, String sAppVersionCode, String sDeviceModel, String sDeviceManufacturer) {
        // Each value is passed straight to DefaultAttributes. If one setter throws, the remaining
        // ones are skipped.
        try {
            getDefaultAttributes().setAppVersion(sAppVersion);
            getDefaultAttributes().setAndroidVersion(sAndroidVersion);
            getDefaultAttributes().setAppVersionCode(sAppVersionCode);
            getDefaultAttributes().setDeviceModel(sDeviceModel);
            getDefaultAttributes().setDeviceManufacturer(sDeviceManufacturer);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /*
      Locale
     */

    public String getsLocale() {
        return locale;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    /**
     * Every call also sends a "locale" attribute through identify, even when the value did not
     * change.
     */
    public void setsLocale(String sLocale) {
        locale = sLocale;
        try {
            Plotline.identify(new JSONObject().put("locale", sLocale));
        } catch (JSONException ignored) {

        }
    }

    /*
      Events
     */

    public Set<String> getEvents() {
        return events;
    }

    public void setEvents(Set<String> sEvents) {
        // This setter and the other set-replacing setters ignore null and keep the caller's set
        // itself, so the caller's later changes to it show up here.
        if (sEvents != null) {
            events = sEvents;
        }
    }

    /*
      Metric Events
     */

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if (sMetricEvents != null) {
            metricEvents = sMetricEvents;
        }
    }

    /*
      Realtime Attributes
     */

    public Set<String> getRealtimeAttributes() {
        return realtimeAttributes;
    }

    public void setsRealtimeAttributes(Set<String> sRealtimeAttributes) {
        if (sRealtimeAttributes != null) {
            realtimeAttributes = sRealtimeAttributes;
        }
    }

    /*
      Limit for giving out flows
     */

    public void setSessionLimit(int limit) {
        sessionLimit = limit;
    }

    /**
     * Counts only while a limit is set; with a limit of 0 the counter stays put.
     */
    public void incrementSessionCount() {
        try {
            if (sessionLimit != 0) {
                sessionCount = sessionCount + 1;
                DebugHelper.log("Incremented Session Count:" + sessionCount);
            }
        } catch (Exception e) {

        }

    }

    public void setShouldCheckAccessibilityNodeInfo(boolean shouldCheckAccessibilityNodeInfo) {
        this.shouldCheckAccessibilityNodeInfo = shouldCheckAccessibilityNodeInfo;
    }

    public void setShouldDisableFragmentExclusion(boolean shouldDisableFragmentExclusion) {
        this.shouldDisableFragmentExclusion = shouldDisableFragmentExclusion;
    }

    public void resetSessionCount() {
        sessionCount = 0;
    }

    /**
     * With a limit of 3, counts 0 to 2 return false and 3 or more return true.
     */
    public boolean hasExceededFlowsLimit() {
        try {
            if (sessionLimit == 0) return false;
            if (sessionCount >= sessionLimit) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }
    /* Stored Events / Attributes */

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public void setStoredEvents(Set<String> sEvents) {
        if (sEvents != null) {
            storedEvents = sEvents;
        }
    }

    public Set<String> getStoredAttributes() {
        return storedAttributes;
    }

    public void setStoredAttributes(Set<String> sAttributes) {
        if (sAttributes != null) {
            storedAttributes = sAttributes;
        }
    }


    /* metricEvents type, defaults to NONE */
    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setsMetricEventsType(String sMetricEventsType) {
        if (sMetricEventsType != null) {
            metricEventsType = sMetricEventsType;
        }
    }

    public int getEventTimestampsLimit() {
        return eventTimestampsLimit;
    }

    public void setEventTimestampsLimit(int sLimit) {
        eventTimestampsLimit = sLimit;
    }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public void setShouldEnableDebugEvents(boolean shouldEnableDebugEvents) {
        this.shouldEnableDebugEvents = shouldEnableDebugEvents;
    }

    public boolean getShouldEnableImageFail() {
        return shouldEnableImageFail;
    }

    public void setShouldEnableImageFail(boolean shouldEnableImageFail) {
        this.shouldEnableImageFail = shouldEnableImageFail;
    }

    public boolean getShouldEnableDebugEvents() {
        return shouldEnableDebugEvents;
    }

    /**
     * Replaces the codes by clearing and then inserting; a null argument keeps the current codes.
     */
    public void setEnabledAnalyticsCodes(Set<String> sEnabledAnalyticsCodes) {
        if (sEnabledAnalyticsCodes != null) {
            enabledAnalyticsCodes.clear();
            for (String element : sEnabledAnalyticsCodes) {
                enabledAnalyticsCodes.put(element, true);
            }
        }
    }

    public Set<String> getEnabledAnalyticsCodes() {
        // Returns the live key-set view, so it reflects later replacements.
        return enabledAnalyticsCodes.keySet();
    }

    public void setShouldEnableSmoothBackdropTransition(boolean shouldEnableSmoothBackdropTransition) {
        this.shouldEnableSmoothBackdropTransition = shouldEnableSmoothBackdropTransition;
    }

    public boolean getShouldEnableSmoothBackdropTransition() {
        return shouldEnableSmoothBackdropTransition;
    }

    public void setShouldReevaluateUserFilterOnShow(boolean shouldReevaluateUserFilterOnShow) {
        this.shouldReevaluateUserFilterOnShow = shouldReevaluateUserFilterOnShow;
    }

    public boolean getShouldReevaluateUserFilterOnShow() {
        return shouldReevaluateUserFilterOnShow;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long searchIntervalMillis) {
        this.searchIntervalMillis = searchIntervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long scrollIntervalMillis) {
        this.scrollIntervalMillis = scrollIntervalMillis;
    }



    /*
      Attributes
     */

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> sAttributes) {
        if (sAttributes != null) {
            attributes = sAttributes;
        }
    }

    /*
      compositeCodeEventsMap
     */

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> sCompositeCodeEventsMap) {
        if (sCompositeCodeEventsMap != null) {
            compositeCodeEventsMap = sCompositeCodeEventsMap;
        }
    }

    /*
      StudyStore
     */

    public StudyStore getStudyStore() {
        return studyStore;
    }

    /*
      FlowStore
     */

    public FlowStore getFlowStore() {
        return flowStore;
    }

    /*
      JourneyStore
     */

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    /*
      featureFlagStore
     */

    public FeatureFlagStore getFeatureFlagStore() {
        return featureFlagStore;
    }

    public void setFeatureFlagStore(FeatureFlagStore sFeatureFlagStore) {
        featureFlagStore = sFeatureFlagStore;
    }

    /*
      ElementSearchTask
     */

    public ElementSearchTask getElementSearchTask() {
        return elementSearchTask;
    }

    /*
     pageCaptureUsers
     */
    public JSONObject getPageCaptureUsers() {
        return pageCaptureUsers;
    }

    public void setPageCaptureUsers(JSONObject sPageCaptureUsers) {
        pageCaptureUsers = sPageCaptureUsers;
    }

    /*
     minVideoAnalyticsDuration
     */

    public int getMinVideoAnalyticsDuration() {
        return minVideoAnalyticsDuration;
    }

    public void setMinVideoAnalyticsDuration(int millis) {
        minVideoAnalyticsDuration = millis;
    }

    /*
      IdentityManager
     */

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() { return loadTimeMap; }
    public ConcurrentHashMap<String, Double> getPreloadedHeights() { return preloadedHeights; }
    public ConcurrentHashMap<String, Boolean> getShouldAnimateMap() { return shouldAnimateMap; }
    public ConcurrentHashMap<String, Double> getGroupedWidgetScaleFactors() { return groupedWidgetScaleFactors; }

    /*
      Database
     */

    public synchronized void initializeDb(Context context) {
        // Synchronized and idempotent: once userDb exists, later calls return at once.
        try {
            if (userDb != null) return;

            // Room applies these migrations in sequence from the stored schema version. Each one
            // has to leave tables that match UserDatabase's entities, or Room rejects the database
            // when it opens.
            Migration MIGRATION_1_2 = new Migration(1, 2) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    // Version 2 adds a timestamps column to events and creates the widget_data
                    // table.
                    database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                    database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
                }
            };
            Migration MIGRATION_2_3 = new Migration(2, 3) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
                }
            };

            Migration MIGRATION_3_4 = new Migration(3, 4) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                    // Version 4 adds the storyview table and a properties column on events.
                    database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
                }
            };

            Migration MIGRATION_4_5 = new Migration(4, 5) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                    database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
                }
            };

            Migration MIGRATION_5_6 = new Migration(5, 6) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
                }
            };

            Migration MIGRATION_6_7 = new Migration(6, 7) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
                }
            };

            Migration MIGRATION_7_8 = new Migration(7, 8) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `shown_notifications` (`notificationId` TEXT PRIMARY KEY NOT NULL, `shownAtMs` INTEGER NOT NULL, `provider` TEXT)");
                }
            };

            // The file name is fixed and separate from the schema version. build() does not open
            // the file, so the migrations run on first use of the database.
            userDb = Room.databaseBuilder(context.getApplicationContext(), UserDatabase.class, "event-db-4")
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .build();
        } catch (Exception e) {
            // A failure leaves userDb null, so getDb returns null and a later call tries again.
            DebugHelper.logException(e);
        }
    }

    public UserDatabase getDb() {
        return userDb;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(Boolean status) {
        initialized = status;
    }

    public Boolean getIsFeatureFlagsLoaded() {
        return isFeatureFlagsLoaded;
    }

    public void setIsFeatureFlagsLoaded(Boolean status) {
        isFeatureFlagsLoaded = status;
    }

    public Activity getResumedActivity() {
        // Returns null until an ActivityCallback exists and has a current activity.
        if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
            return activityCallback.getCurrentActivity();
        }
        return null;
    }

    public List<Fragment> getCurrentFragments() {
        // Returns null, not an empty list, when there is no current activity.
        if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
            return activityCallback.getFragments();
        }
        return null;
    }

    public Boolean getStudyShown() {
        // Returns true while disabled even if nothing is showing. trackPage and isPlotlineVisible
        // read this combined value.
        return studyShown || shouldDisablePlotline;
    }

    public Boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    public Boolean getShouldDetectOverlappingFragments() {
        return shouldDetectOverlappingFragments;
    }

    public void setStudyShown(Boolean status) {
        studyShown = status;
    }

    public Boolean shouldRegisterAttributesEvents() {
        return shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean shouldRegisterAttributesEvents) {
        this.shouldRegisterAttributesEvents = shouldRegisterAttributesEvents;
    }

    public Boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public Boolean getShouldAllowConcurrentTriggers() {
        return shouldAllowConcurrentTriggers;
    }

    public void setShouldAllowConcurrentTriggers(Boolean shouldAllowConcurrentTriggers) {
        this.shouldAllowConcurrentTriggers = shouldAllowConcurrentTriggers;
    }

    public Boolean getShouldUseLegacyMaterial() {
        // The reflection lookup runs on every call unless it has been switched off, in which case
        // the answer is always false.
        if (shouldDisableReflectionForLegacyCheck) return false;
        boolean hasMaterialTextView;
        try {
            Class.forName("com.google.android.material.textview.MaterialTextView");
            hasMaterialTextView = true;
        } catch (ClassNotFoundException e) {
            hasMaterialTextView = false;
            DebugHelper.log("MaterialTextView is disabled");
        }
        // Legacy mode applies when the MaterialTextView class cannot be loaded.
        return !hasMaterialTextView;
    }

    public void setShouldDisableReflectionForLegacyCheck(Boolean shouldDisableReflectionForLegacyCheck) {
        this.shouldDisableReflectionForLegacyCheck = shouldDisableReflectionForLegacyCheck;
    }

    public void registerInitCallback(InitCallback callback) {
        try {
            // Callbacks beyond 15 are ignored without notice.
            if (initCallbacks.size() < 15) {
                initCallbacks.add(callback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<InitCallback> getInitCallbacks() {
        return initCallbacks;
    }

    public void clearCallBacks() {
        // Replaces the list, so code still iterating the old list is unaffected.
        initCallbacks = new ArrayList<>();
    }

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() { return featureFlagsLoadedListeners; }

    public void clearFeatureFlagsLoadedListeners() {
        try {
            featureFlagsLoadedListeners.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    public void registerWidgetReadyCallback(PlotlineWidget.RenderListener callback) {
        try {
            // Once initialized, callbacks are not stored, so callers have to handle the
            // already-initialized case themselves.
            if (!initialized) {
                this.widgetReadyCallbacks.add(callback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<PlotlineWidget.RenderListener> getWidgetsReadyCallbacks() {
        return widgetReadyCallbacks;
    }

    public void clearWidgetReadyCallBacks() {
        this.widgetReadyCallbacks = new ArrayList<>();
    }

    /**
     * Track events during the async INIT phase.
     * Bounded to maxPreInitEvents.
     */
    public void addPreInitEvent(String eventName, JSONObject eventProperties) {
        try {
            Pair<String, JSONObject> preInitEvent = new Pair<>(eventName, eventProperties);
            if (preInitEvents.size() >= maxPreInitEvents) {
                preInitEvents.remove(0); // remove oldest to make room
            }
            preInitEvents.add(preInitEvent);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<Pair<String, JSONObject>> getPreInitEvents() {
        // Returns a copy, so callers can iterate it while new events are still being added.
        return new ArrayList<>(preInitEvents);
    }

    public void clearPreInitEvents() {
        this.preInitEvents = new ArrayList<>();
    }

    /**
     * Buffer attributes set during the async INIT phase.
     */
    public void addPreInitAttributes(JSONObject attributes) {
        // Merges into the buffer through PlotlineUtils.mergeJson, which decides how repeated keys
        // are combined.
        this.preInitAttributes = PlotlineUtils.mergeJson(this.preInitAttributes, attributes);
    }

    public JSONObject getPreInitAttributes() {
        return preInitAttributes;
    }

    public void clearPreInitAttributes() {
        this.preInitAttributes = new JSONObject();
    }

    public List<AttributeMonitor> getAttributeMonitors() {
        return attributeMonitors;
    }

    public Map<Pair<String, String>, ComposeCoordinate> getComposeCoordinates() {
        return composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return composeWidgets;
    }


    /* Test Users */

    public void setIsTestUser(Boolean status) {
        isTestUser = status;
    }

    public void setTestUserToken(String authToken) {
        testUserToken = authToken;
    }

    public String getTestUserToken() {
        return testUserToken;
    }

    public Boolean getIsTestUser() {
        return isTestUser;
    }

    public String getIsTestUserHeader() {
        // Gives the string form "yes" or "no" of the test-user flag.
        if (isTestUser) {
            return "yes";
        }
        return "no";
    }

    /* Navigation Sequence Tracking */

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String curPage) {
        // The page is stored before the listener runs, and the listener is called on the caller's
        // thread. Listener exceptions are only logged.
        currentPage = curPage;
        try {
            FlowManager.PageListener listener = pageListener;
            if (listener != null) {
                listener.onPageChanged(curPage);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setCurrentPageListener(FlowManager.PageListener listener) {
        pageListener = listener;
    }


    /* Framework */

    public String getFramework() {
        return framework;
    }

    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public void setDecisionScheduler(DecisionScheduler decisionScheduler) {
        this.decisionTask = decisionScheduler;
    }

    public DecisionScheduler getDecisionTask() {
        return decisionTask;
    }

    public void setStudyLandscapeWidth(int studyLandscapeWidth) {
        this.studyLandscapeWidth = studyLandscapeWidth;
    }

    public int getStudyLandscapeWidth() {
        return studyLandscapeWidth;
    }

    public List<InitData> getWidgetsData() {
        return widgetsData;
    }

    public void setWidgetsData(List<InitData> widgetsData) {
        this.widgetsData = widgetsData;
    }

    public PendingEventStore.WidgetsDataListener getWidgetsDataListener() {
        return widgetsDataListener;
    }

    public void setWidgetsDataListener(PendingEventStore.WidgetsDataListener widgetsDataListener) {
        this.widgetsDataListener = widgetsDataListener;
    }

    public boolean readDidLogout(Context context) {
        try {
            // Only the exact string "true" counts as logged out; a missing key or a failed read
            // gives false.
            String didLogout = PrefsStore.getString(context, "didLogout", "false");
            return didLogout.equals("true");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * Writes in a background task, so readDidLogout right after this can still see the old value.
     */
    public final void saveDidLogout(final Context context, final boolean status) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    PrefsStore.putString(context, "didLogout", String.valueOf(status));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    public void sendEventData(String eventName, JSONObject eventProperties, Context context) {
        // Caches the application context, so getActivityContext and the pending-event queue still
        // work when no activity is resumed.
        if (context != null) {
            try {
                appContext = context.getApplicationContext();
            } catch (Exception ignore) {}
        }
        try {
            // The listener is read once into a local, so a concurrent setPlotlineEventsListener
            // cannot change it between the check and the call. Events are delivered directly when
            // a listener exists and queued otherwise.
            PlotlineEventsListener listener = plotlineEventsListener;
            if (listener != null) {
                listener.onEvent(eventName, eventProperties);
            } else {
                queuePendingEvent(eventName, eventProperties);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setShouldRegisterActivityEvents(boolean shouldRegisterActivityEvents) {
        this.shouldRegisterActivityEvents = shouldRegisterActivityEvents;
    }

    public boolean getShouldRegisterActivityEvents() {
        return this.shouldRegisterActivityEvents;
    }

    public PlotlineEventsListener getPlotlineEventListener() {
        // Reads through the singleton rather than this instance, and the two redirect getters
        // below do the same.
        return Plotline.getInstance().plotlineEventsListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return Plotline.getInstance().plotlineRedirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return Plotline.getInstance().plotlineRedirectUrlListener;
    }

    public Application getApplicationContext() {
        try {
            // Returns null when no context has been cached yet. A cached application context is
            // normally the Application.
            return (Application) this.appContext;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    public int getDynamicWidgetRefreshIntervalInMilliseconds() {
        return dynamicWidgetRefreshIntervalMs;
    }

    public void setDynamicWidgetRefreshIntervalInMilliseconds(int intervalMs) {
        // The interval is in milliseconds, and the default is 1000.
        dynamicWidgetRefreshIntervalMs = intervalMs;
    }

    public boolean getShouldRefreshDynamicWidgets() {
        return shouldRefreshDynamicWidgets;
    }

    public void setShouldRefreshDynamicWidgets(boolean shouldRefresh) {
        shouldRefreshDynamicWidgets = shouldRefresh;
    }

    public boolean getShouldPreserveWidgetHeightOnRebuild() {
        return shouldPreserveWidgetHeightOnRebuild;
    }

    public void setShouldPreserveWidgetHeightOnRebuild(boolean shouldPreserve) {
        shouldPreserveWidgetHeightOnRebuild = shouldPreserve;
    }

    public boolean getShouldReportWidgetDimensionsOnImageLoad() {
        return shouldReportWidgetDimensionsOnImageLoad;
    }

    public void setShouldReportWidgetDimensionsOnImageLoad(boolean shouldReport) {
        shouldReportWidgetDimensionsOnImageLoad = shouldReport;
    }
}
