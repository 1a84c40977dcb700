/*
 * Brings the SDK up for one app launch. The constructor runs on the caller's thread: it records
 * app and device details in the prefs store and tracks an "App Updated" event when the version
 * code has risen. doInBackground then takes an unexpired cached init response, or fetches one from
 * the server, and passes it to applyInitData. applyInitData loads every server setting into the
 * shared Plotline singleton and its stores, and starts the schedulers and managers. It then marks
 * the SDK initialized, tracks App Open and any server events, runs the registered init callbacks,
 * and replays the events and attributes that were queued before init.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Crash.PlotlineCrashInitProvider;
import so.plotline.insights.Database.CachedResponse;
import so.plotline.insights.Database.FeatureFlagsUpdate;
import so.plotline.insights.Database.PendingEventStore;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.ResponseCache;
import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.SessionReplay.MaskedViewType;

/**
 * The AsyncTask carries no input, progress or result type, so the override always returns null and
 * callers learn of completion only through InitCallback.
 */
public class PlotlineInitTask extends AsyncTask<Void, Void, Void> {

    public String apiKey;
    public Context appContext;
    public String userId;
    /**
     * These default to empty strings. If the constructor's try block throws partway, the later
     * fields stay "" and are passed to setDefaultAttributes as they are.
     */
    public String appVersion = "";
    public String sdkVersion = "";
    public String versionCode = "";
    public String deviceModel = "";
    public String manufacturer = "";

    /**
     * The constructor must run before doInBackground, because it fills the version and device
     * fields that doInBackground reads.
     */
    @SuppressLint({"HardwareIds"})
    public PlotlineInitTask(Context context, String apiKey, String userId) {

        // The application context is kept, not the one passed in, and it is reused by the
        // background work and the server callback.
        appContext = context.getApplicationContext();

        // Any failure in this block is only logged. apiKey and userId are assigned after it, so
        // they are set even when it throws.
        try {
            // The database is opened here only when it is already enabled; otherwise the server
            // callback in doInBackground opens it.
            if (PlotlineUtils.isDatabaseEnabled()) {
                Plotline.getInstance().initializeDb(context);
            }
            // Record app version and SDK level
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

            // Store the api key and default params
            PrefsStore.putString(context, "apiKey", apiKey);
            PrefsStore.putString(context, "endpoint", Plotline.getInstance().getEndpoint());
            PrefsStore.putString(context, "appVersion", appVersion);

            // Device info and version code
            deviceModel = android.os.Build.MODEL;
            manufacturer = android.os.Build.MANUFACTURER;
            // The version code is read as an int and stored as a string, so the comparison below
            // parses it back with Integer.valueOf.
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            String prevVersionCode = PrefsStore.getString(context, "appVersionCode", "");
            if (!prevVersionCode.isEmpty()) {
                // A stored code that is not numeric throws NumberFormatException, and the catch
                // then skips saving the new code and creating the feature flag store.
                int prevVersion = Integer.valueOf(prevVersionCode);
                int currVersion = Integer.valueOf(versionCode);
                // Stored "41" and current 42 track App Updated with oldVersion "41" and
                // currentVersion 42. A first install (empty), a stored 0, the same version or a
                // downgrade track nothing.
                if ((prevVersion != 0) && (currVersion > prevVersion)) {
                    // We have updated our app
                    JSONObject attributes = new JSONObject();
                    attributes.put("oldVersion", prevVersionCode);
                    attributes.put("currentVersion", currVersion);
                    Plotline.track("Default: App Updated", attributes);
                }
            }
            // Saved after the comparison, so the next launch compares against this run's code.
            PrefsStore.putString(context, "appVersionCode", versionCode);

            // Feature flag store backed by the app context
            Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(appContext));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... v) {

        Plotline plotlineInstance = Plotline.getInstance();
        plotlineInstance.setApiKey(apiKey);

        // A locale saved by setLocale(context, ...) comes back, unless this run has set one
        if (plotlineInstance.getsLocale().equals("en")) {
            // Falls back to "en" when no locale has been saved.
            plotlineInstance.locale = PrefsStore.getString(appContext, "locale", "en");
        }

        // Set default attributes
        plotlineInstance.setDefaultAttributes(appVersion, sdkVersion, versionCode, deviceModel, manufacturer);

        // 1. Get cached init if it has not expired
        JSONObject initFromCache = null;
        // With the database disabled the cache is never read, so initFromCache stays null and the
        // server is always asked.
        if (PlotlineUtils.isDatabaseEnabled()) {
            initFromCache = getCachedInitData();
        }

        if (initFromCache == null) {
            // 2. Fetch init from server
            ApiClient.fetchInitData(new ApiCallback() {
                @Override
                public void onResponse(JSONObject data) {
                    // Initialize database if needed
                    if (!PlotlineUtils.isDatabaseEnabled()) Plotline.getInstance().initializeDb(appContext);

                    applyInitData(data);

                }
            });
        } else {
            // 3. Use cached init
            applyInitData(initFromCache);
        }
        return null;
    }

    /**
     * Returns null when there is no entry, maxAge or timestamp is missing, the entry has expired,
     * or the body fails to parse; any null makes doInBackground fetch from the server.
     */
    public final JSONObject getCachedInitData() {

        try {

            final CachedResponse cachedInitResponse = ResponseCache.get();
            if (cachedInitResponse == null) {
                return null;
            }

            Long maxAge = cachedInitResponse.maxAge;
            Long cachedTime = cachedInitResponse.timestamp;

            if (maxAge == null || cachedTime == null) {
                return null;
            }

            // Ages are in milliseconds. With timestamp 1,000,000 and maxAge 60,000, at time
            // 1,070,000 the age is 70,000 and the entry is dropped. At an age of exactly 60,000 it
            // is still used, because the test is strictly greater.
            if ((System.currentTimeMillis() - cachedTime) > maxAge) {
                return null;
            }

            return new JSONObject(cachedInitResponse.body);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;

    }

    /**
     * Settings read inside a has() guard keep their previous value when the key is absent.
     * Settings read only with opt reset to their default on every call. Inside a guard, an opt
     * default applies only when the value is present but cannot be converted.
     */
    public final void applyInitData(JSONObject data) {

        JSONArray events = new JSONArray();
        JSONArray attributes = new JSONArray();
        JSONArray studies = new JSONArray();
        JSONArray metricEvents;
        JSONArray realtimeAttributes;
        JSONArray widgets;
        JSONArray serverEvents;
        JSONArray resNames;

        HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<String, ArrayList<JSONObject>>();

        try {

            // These four arrays are required. A missing one makes getJSONArray throw, and the
            // outer catch then skips every later step, including setInitialized and the init
            // callbacks.
            events = data.getJSONArray("events");
            attributes = data.getJSONArray("attributes");
            studies = data.getJSONArray("studies");

            JSONArray compositeCodeEventsArray = data.getJSONArray("compositeCodeEvents");
            // Entries are grouped by codeEventName in array order. For example, a and b with
            // "cart" and c with "buy" give {cart: [a, b], buy: [c]}.
            for (JSONObject compositeCodeEvent : PlotlineUtils.toJsonObjects(compositeCodeEventsArray)) {
                String eventName = compositeCodeEvent.getString("codeEventName");
                if (!compositeCodeEventsMap.containsKey(eventName)) {
                    compositeCodeEventsMap.put(eventName, new ArrayList<JSONObject>());
                }
                compositeCodeEventsMap.get(eventName).add(compositeCodeEvent);
            }

            if (data.has("shouldRegisterAttributesEvents")) {
                Plotline.getInstance().setShouldRegisterAttributesEvents(data.getBoolean("shouldRegisterAttributesEvents"));
            }

            if (data.has("shouldEnableFlows")) {
                Plotline.getInstance().setShouldEnableFlows(data.getBoolean("shouldEnableFlows"));
            }

            if (data.has("searchIntervalMillis")) {
                Plotline.getInstance().setSearchIntervalMillis(data.getLong("searchIntervalMillis"));
            }

            if (data.has("scrollIntervalMillis")) {
                Plotline.getInstance().setScrollIntervalMillis(data.getLong("scrollIntervalMillis"));
            }

            if (data.has("productColors")) {
                JSONObject productColors = data.getJSONObject("productColors");
                Plotline.setColor(productColors);
            }

            if (data.has("studyLandscapeWidth")) {
                int studyLandscapeWidth = data.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(studyLandscapeWidth);
            }

            // Journeys replace the stored set wholesale. The scheduler is built only when none
            // exists, so a later apply with a different decisionTaskInterval (default 10) leaves
            // the running interval unchanged.
            if (data.has("journeys")) {
                JSONArray journeys = data.getJSONArray("journeys");
                Plotline.getInstance().getJourneyStore().clear();
                Plotline.getInstance().getJourneyStore().load(journeys);
                int decisionInterval = 10;
                if (data.has("decisionTaskInterval")) {
                    decisionInterval = data.getInt("decisionTaskInterval");
                }
                if (Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionScheduler(decisionInterval));
                }
            }

            if (data.has("flows")) {
                JSONArray flows = data.getJSONArray("flows");
                // Clearing before loading keeps flows from an earlier apply from surviving.
                Plotline.getInstance().getFlowStore().clear();
                Plotline.getInstance().getFlowStore().load(flows);
            }

            if (data.has("pageCaptureUsers")) {
                try {
                    JSONObject pageCaptureUsers = data.getJSONObject("pageCaptureUsers");
                    Plotline.getInstance().setPageCaptureUsers(pageCaptureUsers);
                    // Run on the main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> FlowManager.checkTestUser(userId));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("eventTimestampsLimit")) {
                Plotline.getInstance()
                        .setEventTimestampsLimit(data.optInt("eventTimestampsLimit", 50));
            }

            if (data.has("metricEventsType")) {
                String metricEventsType = data.optString("metricEventsType", "NONE");
                Plotline.getInstance().setsMetricEventsType(metricEventsType);
                // Types other than ALL and SELECTED store the type but start no uploader. The
                // uploader, with a default batch of 100 events and 30 seconds, is created only
                // once, so later batch or wait values leave an existing one unchanged.
                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")) {
                    int batchSize = 100;
                    int waitSeconds = 30;
                    if (data.has("maxEventsBatch")) {
                        batchSize = data.getInt("maxEventsBatch");
                    }
                    if (data.has("maxEventsWaitTime")) {
                        waitSeconds = data.getInt("maxEventsWaitTime");
                    }
                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(batchSize, waitSeconds));
                    }
                    // Only SELECTED sets the stored event and attribute lists; optJSONArray yields
                    // null when a key is absent.
                    if (metricEventsType.equals("SELECTED")) {
                        JSONArray storedEvents = data.optJSONArray("storedEvents");
                        JSONArray storedAttributes = data.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(PlotlineUtils.toList(storedEvents));
                        Plotline.getInstance().setStoredAttributes(PlotlineUtils.toList(storedAttributes));
                    }
                }
            }

            if (data.has("metricEvents")) {
                metricEvents = data.getJSONArray("metricEvents");
                Plotline.getInstance().setsMetricEvents(PlotlineUtils.toList(metricEvents));
            }

            if (data.has("realtimeAttributes")) {
                realtimeAttributes = data.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setsRealtimeAttributes(PlotlineUtils.toList(realtimeAttributes));
            }

            if (data.has("sessionLimit")) {
                int sessionLimit = data.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }

            if (data.has("minVideoAnalyticsDuration")) {
                Plotline.getInstance().setMinVideoAnalyticsDuration(data.getInt("minVideoAnalyticsDuration"));
            }

            if (data.has("widgets")) {
                widgets = data.getJSONArray("widgets");
                final boolean shouldReloadWidgets = data.optBoolean("shouldReloadWidgets", false);
                // The widget list and its reload flag (default false) are handed to StoreUpdater
                // together.
                PendingEventStore store = new PendingEventStore(widgets, shouldReloadWidgets);
                StoreUpdater.updateWidgets(store);
            }

            if (data.has("shouldDetectOverlappingFragments")) {
                boolean shouldDetect = data.optBoolean("shouldDetectOverlappingFragments", false);
                Plotline.setShouldDetectOverlappingFragments(shouldDetect);
            }

            if (data.has("shouldRefreshDynamicWidgets")) {
                boolean shouldRefreshDynamicWidgets = data.optBoolean("shouldRefreshDynamicWidgets", true);
                Plotline.getInstance().setShouldRefreshDynamicWidgets(shouldRefreshDynamicWidgets);
            }

            if (data.has("shouldPreserveWidgetHeightOnRebuild")) {
                boolean shouldPreserveWidgetHeight = data.optBoolean("shouldPreserveWidgetHeightOnRebuild", false);
                Plotline.getInstance().setShouldPreserveWidgetHeightOnRebuild(shouldPreserveWidgetHeight);
            }

            if (data.has("shouldReportWidgetDimensionsOnImageLoad")) {
                boolean shouldReportOnImageLoad = data.optBoolean("shouldReportWidgetDimensionsOnImageLoad", true);
                Plotline.getInstance().setShouldReportWidgetDimensionsOnImageLoad(shouldReportOnImageLoad);
            }

            if (data.has("dynamicWidgetRefreshIntervalInMilliseconds")) {
                int interval = data.optInt("dynamicWidgetRefreshIntervalInMilliseconds", 1000);
                Plotline.getInstance().setDynamicWidgetRefreshIntervalInMilliseconds(interval);
            }

            if (data.has("groupedWidgetScaleFactors")) {
                // The map is emptied before refilling, so a present but empty object removes all
                // factors, while an absent key keeps the old ones.
                Plotline.getInstance().getGroupedWidgetScaleFactors().clear();
                JSONObject scaleFactorsMap = data.getJSONObject("groupedWidgetScaleFactors");
                Iterator<String> keys = scaleFactorsMap.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Plotline.getInstance().getGroupedWidgetScaleFactors().put(key, scaleFactorsMap.getDouble(key));
                }
            }

            if (data.has("shouldAllowConcurrentTriggers")) {
                boolean shouldAllowConcurrentTriggers = data.optBoolean("shouldAllowConcurrentTriggers", false);
                Plotline.getInstance().setShouldAllowConcurrentTriggers(shouldAllowConcurrentTriggers);
            }

            // This runs unguarded, so a response without the key resets activity events to true.
            boolean shouldRegisterActivityEvents = data.optBoolean("shouldRegisterActivityEvents", true);
            Plotline.getInstance().setShouldRegisterActivityEvents(shouldRegisterActivityEvents);

            if (data.has("shouldDisableReflectionForLegacyCheck")) {
                boolean shouldDisableReflection = data.optBoolean("shouldDisableReflectionForLegacyCheck", false);
                Plotline.getInstance().setShouldDisableReflectionForLegacyCheck(shouldDisableReflection);
            }

            if (data.has("featureFlags")) {
                JSONArray featureFlags = data.getJSONArray("featureFlags");
                StoreUpdater.updateFeatureFlags(new FeatureFlagsUpdate(appContext, featureFlags));
            }

            // This has its own try, so a malformed session-recording block is logged without
            // stopping the rest of init.
            if (data.has("sessionRecording")) {
                try {
                    JSONObject sessionRecordingJson = data.getJSONObject("sessionRecording");
                    boolean enabled = sessionRecordingJson.optBoolean("enabled", false);
                    String sessionId = sessionRecordingJson.optString("sessionId", "");

                    // Recording starts only when enabled and given a non-empty sessionId. The
                    // defaults are a 1800 maximum duration, a 1000 screenshot interval and Wi-Fi
                    // only.
                    if (enabled && !sessionId.isEmpty()) {
                        SessionReplayManager.Config config = new SessionReplayManager.Config();
                        config.enabled = true;
                        config.sessionId = sessionId;
                        config.maxSessionDuration = sessionRecordingJson.optLong("maxSessionDuration", 1800L);
                        config.screenshotInterval = sessionRecordingJson.optInt("screenshotInterval", 1000);
                        config.wifiOnly = sessionRecordingJson.optBoolean("wifiOnly", true);

                        if (sessionRecordingJson.has("autoMaskedViews")) {
                            JSONArray maskedViewsArray = sessionRecordingJson.getJSONArray("autoMaskedViews");
                            config.maskedViews = new HashSet<>();
                            for (int mv = 0; mv < maskedViewsArray.length(); mv++) {
                                // Names are upper-cased in the root locale, whatever the device's, before
                                // valueOf, so "textfield" and "TEXTFIELD" match the same constant.
                                String viewType = maskedViewsArray.getString(mv).toUpperCase(Locale.ROOT);
                                try {
                                    config.maskedViews.add(MaskedViewType.valueOf(viewType));
                                } catch (IllegalArgumentException iae) {
                                    // Unknown view type — skip
                                }
                            }
                        }

                        // Page names are copied as given, with no case change, unlike the masked
                        // view types.
                        if (sessionRecordingJson.has("excludedPages")) {
                            JSONArray excludedPagesArray = sessionRecordingJson.getJSONArray("excludedPages");
                            config.excludedPages = new ArrayList<>();
                            for (int ep = 0; ep < excludedPagesArray.length(); ep++) {
                                config.excludedPages.add(excludedPagesArray.getString(ep));
                            }
                        }

                        SessionReplayManager.getInstance().start(config);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("enabledAnalyticsCodes")) {
                JSONArray enabledAnalyticsCodes = data.optJSONArray("enabledAnalyticsCodes");
                if (enabledAnalyticsCodes != null) {
                    Plotline.getInstance().setEnabledAnalyticsCodes(PlotlineUtils.toList(enabledAnalyticsCodes));
                }
            }

            // Push Amplification Sync
            try {
                // A missing pushAmplification object gives null, and fromJson then returns a
                // disabled config, so sync is cancelled. Enabling it syncs once now and also
                // schedules repeat syncs.
                JSONObject pushAmpJson = data.optJSONObject("pushAmplification");
                PushAmplificationConfig pushAmpConfig = PushAmplificationConfig.fromJson(pushAmpJson);
                PushAmpManager.getInstance().init(appContext, pushAmpConfig);
                if (pushAmpConfig.enabled) {
                    PushAmpManager.getInstance().syncInBackground(appContext, "init");
                    PushAmpManager.getInstance().scheduleSync(appContext);
                } else {
                    PushAmpManager.getInstance().cancelSync(appContext);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            // Events and attributes are set only after every earlier step has passed without
            // throwing.
            Plotline.getInstance().setEvents(PlotlineUtils.toList(events));
            Plotline.getInstance().setAttributes(PlotlineUtils.toList(attributes));

            // Set composite code events
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);

            // Set studies
            Plotline.getInstance().getStudyStore().clear();
            // Studies are cleared and then reloaded, like flows and journeys.
            Plotline.getInstance().getStudyStore().load(studies);

            // The SDK is marked initialized before the identify and track calls that follow.
            Plotline.getInstance().setInitialized(true);

            // identify is called with an empty object on every apply.
            Plotline.identify(new JSONObject());

            // always track app open
            Plotline.track("Default: App Open");

            Log.d(DebugHelper.TAG, "Plotline SDK successfully initialized");

            if (data.has("serverEvents")) {
                try {
                    serverEvents = data.getJSONArray("serverEvents");
                    // A JSONException on one entry stops the loop, while earlier entries stay
                    // tracked. For example, if the third entry lacks "properties", the first two
                    // are still sent.
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject serverEvent = serverEvents.getJSONObject(i);

                        String eventName = serverEvent.getString("eventName");
                        JSONObject eventProperties = serverEvent.getJSONObject("properties");

                        Plotline.track(eventName, eventProperties);
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("res")) {
                try {
                    resNames = data.getJSONArray("res");
                    for (int i = 0; i < resNames.length(); i++) {
                        String resName = resNames.getString(i);
                        // Each listed name is passed to DisplayUtils.showView, with a null third
                        // argument.
                        DisplayUtils.showView(resName, appContext, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // Each callback runs in its own try, so one that throws does not stop the others. The
            // list is cleared afterwards, so each registered callback fires once.
            for (InitCallback initCallback : Plotline.getInstance().getInitCallbacks()) {
                try {
                    initCallback.onInitialized();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            Plotline.getInstance().clearCallBacks();

            // Queued events are replayed in list order, after App Open, the server events and the
            // callbacks, and the queue is then cleared.
            for (Pair<String, JSONObject> preInitEvent : Plotline.getInstance().getPreInitEvents()) {
                Plotline.track(preInitEvent.first, preInitEvent.second);
            }
            Plotline.getInstance().clearPreInitEvents();

            // Queued attributes are sent only when there is at least one, and are cleared
            // afterwards.
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            Plotline.getInstance().getIdentityManager().init(appContext);

            // Initialize WebView if it's enabled in the server
            boolean shouldInitializeWebView = data.optBoolean("shouldInitializeWebView", true);
            if (shouldInitializeWebView) {
                PlotlineUtils.initWebView(appContext);
            }

            boolean shouldCheckAccessibilityNodeInfo = data.optBoolean("shouldCheckAccessibilityNodeInfo", true);
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);

            boolean shouldDisableFragmentExclusion = data.optBoolean("shouldDisableFragmentExclusion", false);
            Plotline.getInstance().setShouldDisableFragmentExclusion(shouldDisableFragmentExclusion);

            boolean shouldEnableDebugEvents = data.optBoolean("shouldEnableDebugEvents", false);
            Plotline.getInstance().setShouldEnableDebugEvents(shouldEnableDebugEvents);

            boolean shouldEnableImageFailEvents = data.optBoolean("shouldEnableImageFail", true);
            Plotline.getInstance().setShouldEnableImageFail(shouldEnableImageFailEvents);

            boolean shouldEnableSmoothBackdropTransition = data.optBoolean("shouldEnableSmoothBackdropTransition", true);
            Plotline.getInstance().setShouldEnableSmoothBackdropTransition(shouldEnableSmoothBackdropTransition);

            boolean shouldReevaluateUserFilter = data.optBoolean("shouldReevaluateUserFilterOnShow", false);
            Plotline.getInstance().setShouldReevaluateUserFilterOnShow(shouldReevaluateUserFilter);

            // Set crash analytics enabled/disabled and upload any pending crash reports
            boolean shouldEnableCrashAnalytics = data.optBoolean("shouldEnableCrashAnalytics", false);
            PlotlineCrashInitProvider.setCrashAnalyticsEnabled(appContext, shouldEnableCrashAnalytics);
            // Pending crash reports are uploaded on API 19 and above whether or not crash
            // analytics was just enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CrashHandler.uploadPendingCrashes(appContext);
            }

            // Apply font scaling setting
            boolean shouldScaleFontSize = data.optBoolean("shouldScaleFontSize", false);
            Plotline.setShouldScaleFontSize(appContext, shouldScaleFontSize);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

}
