/*
 * Runs each app event through the SDK's client-side pipeline and may end with a campaign on
 * screen. trackEvent cleans the properties and holds events back until the SDK is initialized. It
 * then registers unseen event names and adds composite events whose conditions match. With that
 * expanded set it shows flows, records metrics, stores the event, and collects matching flows,
 * studies and journeys. triggerCampaigns, checkEligibility and showEligibleCampaigns run in that
 * order: filter the candidates, ask the server which one to serve, then act on its answer. All
 * shared state sits in the Plotline singleton and its flow, study and journey stores, which these
 * methods read and write.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Database.PendingEventStore;
import so.plotline.insights.Database.EventTask;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DebugParams;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.CanvasHelper;
import so.plotline.insights.Modal.ModalFactory;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.MockStudyData;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Tasks.CompositeEventMatcher;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventsBatchUploader;

/**
 * Has no fields and only static methods, so every call works on the Plotline singleton's state
 * rather than on state of its own.
 */
public class Track {
    /**
     * The order of steps matters: composite events are resolved before flows are shown, metrics
     * are recorded and campaigns are matched, so every later step sees the expanded set. A null
     * context is passed on, and getResumedActivity then falls back to the resumed activity held
     * by Plotline.
     */
    public static void trackEvent(final String event, final JSONObject eventProperties, final Context context) {
        // Drop event if it's null
        if (event == null) { return; }

        // Any exception anywhere in the pipeline is logged here and swallowed, so a caller of
        // trackEvent never sees a failure.
        try {
            // The cleaned properties are used for every later step, and the code checks them for
            // null before each use.
            JSONObject formattedProperties = PlotlineUtils.sanitizeProperties(eventProperties);
            // Before initialization the event is only handed to Plotline's pre-init queue. No
            // registration, composite matching, flow display or campaign matching happens for it
            // on this call.
            if (!Plotline.getInstance().getInitialized()) {
                Plotline.getInstance().addPreInitEvent(event, formattedProperties);
                return;
            }

            // Logs only the raw event name to the breadcrumb log, before any composite expansion.
            BreadcrumbLogger.logEvent(event);

            /* Calculate which study campaigns are triggered on the event. */
            Set<String> compositeEvents = new HashSet<>();
            // The set always holds the original event name, and being a set it keeps each
            // composite name once even when several conditions produce it.
            compositeEvents.add(event);

            /* Send event to server for registration. */
            Boolean shouldRegisterEvent = Plotline.getInstance().shouldRegisterAttributesEvents();
            // Registration sends an event name only the first time it is missing from Plotline's
            // known events. Names starting with "a:" are sent only when activity-event
            // registration is on. For example, "a:Home" is skipped when that flag is false, while
            // "checkout" is still sent.
            if (shouldRegisterEvent) {
                if (!Plotline.getInstance().getEvents().contains(event)) {
                    if (Plotline.getInstance().getShouldRegisterActivityEvents() || !event.startsWith("a:")) {
                        // Only the property keys go to the registration call, not their values.
                        // With no properties an empty key list is sent.
                        ArrayList<String> propertyKeys = new ArrayList<>();
                        if (formattedProperties != null) {
                            Iterator<String> keysItr = formattedProperties.keys();
                            while (keysItr.hasNext()) propertyKeys.add(keysItr.next());
                        }
                        ApiClient.sendEvent(event, propertyKeys, null, null);
                    }
                }
            }

            // Composite matching needs properties, so an event tracked without properties never
            // expands. The map is keyed by the base event name, and the matcher returns the names
            // of composite events whose conditions are satisfied by these properties.
            if (formattedProperties != null && Plotline.getInstance().getCompositeCodeEventsMap().size() > 0) {
                ArrayList<JSONObject> compositeCodeEvents = Plotline.getInstance().getCompositeCodeEventsMap().get(event);
                if (compositeCodeEvents != null && compositeCodeEvents.size() > 0) {
                    Set<String> validEvents = CompositeEventMatcher.matchCompositeEvents(compositeCodeEvents, formattedProperties);
                    compositeEvents.addAll(validEvents);
                }
            }

            /* Display flow & campaign units for this event. */
            Plotline.getInstance().getFlowStore().showFlows(context, compositeEvents, false);

            /* Record metric events. */
            String metricEventsType = Plotline.getInstance().getMetricEventsType();
            // Metrics are recorded when the type is ALL or SELECTED, or when a list of metric
            // events is configured. Names in that list are sent at once in one request. Other
            // names are queued for batch upload, either always (ALL) or only when stored
            // (SELECTED). Example: type SELECTED, set {"buy","buy_big"}, metric list {"buy_big"},
            // stored events {"buy"}: buy_big is sent immediately and buy is queued.
            if (metricEventsType.equals("ALL") ||
                    metricEventsType.equals("SELECTED") ||
                    Plotline.getInstance().getMetricEvents().size() > 0) {
                JSONArray metricEvents = new JSONArray();
                try {
                    for (String eachEvent : compositeEvents) {
                        JSONObject eachMetricJsonObj = new JSONObject();
                        eachMetricJsonObj.put("eventName", eachEvent);
                        // Properties go only on the original event's entry; composite entries
                        // carry just their name.
                        if (formattedProperties != null && event.equals(eachEvent)) {
                            eachMetricJsonObj.put("properties", formattedProperties);
                        }
                        if (Plotline.getInstance().getMetricEvents().contains(eachEvent)) {
                            metricEvents.put(eachMetricJsonObj);
                        } else {
                            if (metricEventsType.equals("ALL")) {
                                EventsBatchUploader.enqueue(new MetricEvent(eachMetricJsonObj));
                            } else if (metricEventsType.equals("SELECTED") &&
                                          Plotline.getInstance().getStoredEvents().contains(eachEvent)) {
                                EventsBatchUploader.enqueue(new MetricEvent(eachMetricJsonObj));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error ends the loop early, but the entries already collected in
                    // metricEvents are still sent below.
                    DebugHelper.logException(e);
                }
                // The immediate request is made only when at least one name was in the metric
                // events list.
                if (metricEvents.length() > 0) {
                    ApiClient.sendEvents(metricEvents, new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // Any widgets the server reports as updated are handed to a
                                // PendingEventStore task on the executor. A missing "data" object
                                // or a parse error is ignored, and onFailure does nothing.
                                JSONObject data = response.getJSONObject("data");
                                JSONArray updatedWidgets = data.optJSONArray("updatedWidgets");
                                if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                    TaskExecutor.execute(new PendingEventStore(updatedWidgets, true, true));
                                }
                            } catch (Exception ignore) {

                            }
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }

            /* Store the event. */
            TaskExecutor.execute(new EventTask(event, compositeEvents, formattedProperties));

            /* Check to trigger study campaigns and flows campaigns. */
            Set<String> studyIds = new HashSet<>();
            // Each composite name is looked up in the study, flow and journey indexes. The ID sets
            // merge the results, so an ID reached through two names is kept once.
            for (String item : compositeEvents) {
                if (Plotline.getInstance().getStudyStore().studyIdsByEvent.containsKey(item)) {
                    Set<String> studyIdsForEachEvent = Plotline.getInstance().getStudyStore().studyIdsByEvent.get(item);
                    if (studyIdsForEachEvent != null) studyIds.addAll(studyIdsForEachEvent);
                }
            }
            Set<String> flowIds = new HashSet<>();
            for (String item : compositeEvents) {
                if (Plotline.getInstance().getFlowStore().flowIdsByEvent.containsKey(item)) {
                    Set<String> flowIdsForEachEvent = Plotline.getInstance().getFlowStore().flowIdsByEvent.get(item);
                    if (flowIdsForEachEvent != null) flowIds.addAll(flowIdsForEachEvent);
                }
            }
            Set<String> journeyIds = new HashSet<>();
            for (String item : compositeEvents) {
                if (Plotline.getInstance().getJourneyStore().journeyIdsByEvent.containsKey(item)) {
                    Set<String> journeyIdsForEachEvent = Plotline.getInstance().getJourneyStore().journeyIdsByEvent.get(item);
                    if (journeyIdsForEachEvent != null) journeyIds.addAll(journeyIdsForEachEvent);
                }
            }

            // Candidates are added in the order flows, then studies, then journeys.
            // showEligibleCampaigns sorts them later, so this order is not final.
            List<Campaign> eligibleCampaigns = new ArrayList<>();

            // Flows are candidates only when flows are enabled and the flow's stepIds list is
            // empty. A flow that already has steps stored is not requested again here.
            if (flowIds.size() > 0 && Plotline.getInstance().getShouldEnableFlows()) {
                for (String flowId: flowIds) {
                    Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                    // An ID listed in the index but missing from flowsById is skipped, and studies
                    // and journeys below follow the same rule.
                    if (flow == null) continue;
                    if (flow.stepIds.isEmpty()) {
                        // Flows with a valid element selector are not added here
                        boolean validSelector = ClientElementSelector.isValid(flow.elementSelector);
                        if (!validSelector) {
                            eligibleCampaigns.add(flow);
                        }
                    }
                }
            }

            if (studyIds.size() > 0) {
                for (String studyId: studyIds) {
                    StudyCampaign studyCampaign = Plotline.getInstance().getStudyStore().studiesById.get(studyId);
                    if (studyCampaign == null) continue;
                    eligibleCampaigns.add(studyCampaign);
                }
            }

            if (journeyIds.size() > 0) {
                for (String journeyId: journeyIds) {
                    JourneyCampaign journeyCampaign = Plotline.getInstance().getJourneyStore().journeysById.get(journeyId);
                    if (journeyCampaign == null) continue;
                    eligibleCampaigns.add(journeyCampaign);
                }
            }
            // An empty candidate list is still passed on; checkEligibility returns early for it.
            triggerCampaigns(eligibleCampaigns, event, compositeEvents, formattedProperties, context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * When an expanded event is one of the current flow's trigger events, the check is posted to
     * the main looper. Otherwise it runs right away on the calling thread. Exceptions on either
     * path are logged, not thrown.
     */
    public static void triggerCampaigns(List<Campaign> eligibleCampaigns, String event, Set<String> compositeEvents, JSONObject formattedProperties, Context context) {
        try {
            String currentFlowId = Plotline.getInstance().getFlowStore().currentFlowId;
            Campaign currentFlow = Plotline.getInstance().getFlowStore().getFlow(currentFlowId);

            if (currentFlow != null && !Collections.disjoint(currentFlow.triggerEvents, compositeEvents)) {
                // One of the current flow's trigger events occurred: check eligibility on the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        // If a study is marked as shown, the current screen is tracked first, and
                        // only then does the eligibility check run on the main thread.
                        if (Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.trackCurrentScreen();
                        }
                        checkEligibility(eligibleCampaigns, event, compositeEvents, formattedProperties, context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            } else {
                checkEligibility(eligibleCampaigns, event, compositeEvents, formattedProperties, context);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns without work for a null or empty list. Otherwise the campaigns are evaluated
     * asynchronously, and only the callback continues the chain.
     */
    public static void checkEligibility(List<Campaign> eligibleCampaigns, String event, Set<String> compositeEvents, JSONObject formattedProperties, Context context) {
        try {
            if (eligibleCampaigns == null || eligibleCampaigns.size() <= 0) return;

            DebugHelper.log("Eligibility check start with " + eligibleCampaigns.size() + " campaigns");
            // The callback gets eligible and ineligible lists; ineligible ones are ignored here.
            // The eligible ones go on with launchForcedly false, so this path never forces a flow
            // launch.
            Campaign.evaluateEligibility(eligibleCampaigns, (summarizedEligibleCampaigns, ineligibleCampaigns) -> {
                if (summarizedEligibleCampaigns == null || summarizedEligibleCampaigns.size() == 0) return;
                try {
                    DebugHelper.log("Campaign Trigger start with " + summarizedEligibleCampaigns.size() + " campaigns");
                    showEligibleCampaigns(summarizedEligibleCampaigns, event, compositeEvents, formattedProperties, context, false);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * launchForcedly is used only in the FLOW branch, where it is passed to showFlows after the
     * steps are stored.
     */
    public static void showEligibleCampaigns(List<Campaign> eligibleCampaigns, String event, Set<String> compositeEvents, JSONObject formattedProperties, Context context, boolean launchForcedly) {
        try {
            if (eligibleCampaigns == null || eligibleCampaigns.isEmpty()) {
                return;
            }

            // While a study modal is marked shown, nothing is requested, so no campaign is
            // recorded as triggered and no request is made.
            if (Plotline.getInstance().getStudyShown()) {
                return;
            }

            // Once the session limit is exceeded, only campaigns that do not count toward it
            // (countsTowardFlowsLimit false) are kept. If none are kept, the method returns before
            // any request.
            if (Plotline.getInstance().hasExceededFlowsLimit()) {
                DebugHelper.log("Exceeded Session Campaign Limit");
                List<Campaign> filteredCampaigns = new ArrayList<>();
                for (Campaign c : eligibleCampaigns) {
                    if (!c.countsTowardFlowsLimit) {
                        filteredCampaigns.add(c);
                    }
                }
                eligibleCampaigns = filteredCampaigns;
            }

            if (eligibleCampaigns.isEmpty()) return;

            // Sorting happens before recording and the request, so requestCampaigns receives the
            // campaigns in sorted order.
            PlotlineUtils.sortCampaigns(eligibleCampaigns);

            // Every remaining candidate is recorded as triggered before the server answers,
            // including those the server does not choose. Served flows and studies are recorded
            // again below.
            PlotlineUtils.recordTriggered(eligibleCampaigns);

            // Final reference to the campaigns for use inside the callback
            final List<Campaign> campaignsToRequest = eligibleCampaigns;

            ApiClient.requestCampaigns(eligibleCampaigns, event, formattedProperties, response -> {
                try {
                    final JSONObject data = response.getJSONObject("data");
                    // A missing "data" or "campaignType" throws a JSONException. It is logged by
                    // the catch at the end of the callback, and nothing in the response is acted
                    // on.
                    String campaignType = data.getString("campaignType");

                    DebugHelper.log("Campaign trigger response received with " + campaignType);

                    // One "Plotline Control Group Assigned" event is tracked for each journey ID
                    // listed, with no labels.
                    if (data.has("newJourneysNotEntered")) {
                        JSONArray newJourneysNotEntered = data.getJSONArray("newJourneysNotEntered");
                        for (int idx=0; idx < newJourneysNotEntered.length(); idx++) {
                            JSONObject properties = new JSONObject();
                            properties.put("journeyId", newJourneysNotEntered.getString(idx));
                            // This journey has been assigned a control group
                            PlotlineUtils.trackInternalEvent("Plotline Control Group Assigned", properties, null);
                        }
                    }

                    // Flow IDs in this list get the same control-group event, with "flowId" as the
                    // key in place of "journeyId".
                    if (data.has("newFlowsNotShown")) {
                        JSONArray newFlowsNotShown = data.getJSONArray("newFlowsNotShown");
                        for (int idx=0; idx < newFlowsNotShown.length(); idx++) {
                            JSONObject properties = new JSONObject();
                            properties.put("flowId", newFlowsNotShown.getString(idx));
                            // This flow has been assigned a control group
                            PlotlineUtils.trackInternalEvent("Plotline Control Group Assigned", properties, null);
                        }
                    }

                    switch (campaignType) {
                        case "NONE":
                            /*
                             * No campaign to show: remove the requested flows that have a pending element
                             */
                            try {
                                // Only requested campaigns whose ID is a stored flow with a
                                // non-empty pendingElementId are removed from the flow store.
                                // Other requested campaigns are left untouched.
                                for (Campaign campaign: campaignsToRequest) {
                                    Flow flow = Plotline.getInstance().getFlowStore().getFlow(campaign.id);
                                    if (flow != null && flow.pendingElementId != null && !flow.pendingElementId.isEmpty()) {
                                        Plotline.getInstance().getFlowStore().removeFlow(campaign.id);
                                    }
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                            break;
                        // The journey is entered and its target-group event is tracked with the
                        // journey's labels, or null labels if the journey is not in the store. Its
                        // next flow is stored as a one-element array. This branch does not call
                        // showFlows.
                        case "JOURNEY":
                            JSONObject journeyData = data.getJSONObject("journeyData");
                            JSONObject nextFlow = journeyData.getJSONObject("nextFlow");

                            String journeyId = nextFlow.getString("journeyId");
                            DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, DebugParams.of("journeyId", journeyId));

                            // Enter the journey
                            Plotline.getInstance().getJourneyStore().enterJourney(journeyId);
                            JourneyCampaign journeyCampaign = Plotline.getInstance().getJourneyStore().journeysById.get(journeyId);
                            JSONObject journeyLabels = journeyCampaign != null? journeyCampaign.labels : null;
                            PlotlineUtils.trackInternalEvent("Plotline Target Group Assigned", (new JSONObject()).put("journeyId", journeyId), journeyLabels);

                            JSONArray nextFlows = new JSONArray();
                            nextFlows.put(nextFlow);

                            // Add the next flow of the journey
                            Plotline.getInstance().getFlowStore().storeFlows(nextFlows);

                            break;
                        case "FLOW":
                            JSONObject flowData = data.getJSONObject("flowData");
                            String flowId = flowData.getString("flowId");
                            /* Record that this campaign was served. */
                            PlotlineUtils.recordTriggered(flowId);
                            // The trigger source defaults to "FE" when the response omits it.
                            String triggerSource = flowData.optString("triggerSource", "FE");

                            String leadJourneyId = null;
                            // When the response names a journey or the source is "BE", any stored
                            // copy of the flow is removed before its steps are stored. optString
                            // never returns null, so leadJourneyId is non-null after this branch
                            // even without a journeyId key.
                            if (flowData.has("journeyId") || triggerSource.equals("BE")) {
                                leadJourneyId = flowData.optString("journeyId");
                                Plotline.getInstance().getFlowStore().removeFlow(flowId);
                            }

                            DebugParams debugParams = DebugParams.of("journeyId", leadJourneyId, "flowId", flowId);
                            DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, debugParams);

                            JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                            // Steps must be stored before showFlows runs, since showFlows works
                            // from the store with the same expanded event set.
                            Plotline.getInstance().getFlowStore().storeFlowSteps(flowId, leadJourneyId, flowSteps);
                            Plotline.getInstance().getFlowStore().showFlows(context, compositeEvents, launchForcedly);

                            JSONObject flowLabels = new JSONObject();
                            // Labels are attached only if the flow is in flowsById. Otherwise the
                            // target-group event is tracked with an empty labels object.
                            if (flowData.has("labels")) {
                                // Store labels for the flow
                                Flow flowObj = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                                if (flowObj != null) {
                                    flowLabels = flowData.getJSONObject("labels");
                                    flowObj.labels = flowLabels;
                                }
                            }

                            JSONObject jsonObject = (new JSONObject()).put("flowId", flowId);
                            // journeyId is added to the event only when this flow came through the
                            // journey or "BE" branch above.
                            if (leadJourneyId != null) jsonObject.put("journeyId", leadJourneyId);
                            PlotlineUtils.trackInternalEvent("Plotline Target Group Assigned", jsonObject, flowLabels);

                            break;
                        case "STUDY":
                            JSONObject studyData = data.getJSONObject("studyData");
                            final String studyId = studyData.getString("studyId");
                            PlotlineUtils.recordTriggered(studyId);
                            DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, DebugParams.of("studyId", studyId));

                            // Without a thank-you screen the default text is kept; when it is
                            // shown, the text must be present in the response or a JSONException
                            // is thrown.
                            final Boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                            String thankYouScreenText = "Thanks for your input!";
                            if (showThankYouScreen) {
                                thankYouScreenText = studyData.getString("thankYouScreenText");
                            }

                            final List questions = MockStudyData.parseQuestions(studyData.getJSONArray("questions"));

                            // With no parsed questions the callback returns and nothing is shown,
                            // although the study was already recorded as triggered above.
                            if (questions.size() == 0) {
                                return;
                            }

                            Boolean hidePlotline = false;
                            if (studyData.has("hidePlotline")) {
                                hidePlotline = studyData.getBoolean("hidePlotline");
                            }

                            // getInt throws when "delay" is missing, so a STUDY response must
                            // carry it. The value is passed straight to DelayedTask.
                            Integer delay = studyData.getInt("delay");

                            if (studyData.has("labels")) {
                                // Store labels for the campaign
                                StudyCampaign studyObj = Plotline.getInstance().getStudyStore().studiesById.get(studyId);
                                if (studyObj != null) {
                                    studyObj.labels = studyData.getJSONObject("labels");
                                }
                            }

                            // These final copies exist so the delayed lambda can capture values
                            // that were reassigned above.
                            final String finalThankYouScreenText = thankYouScreenText;
                            final Boolean finalHidePlotline = hidePlotline;

                            String thankYouImageUrl = "";
                            int thankYouImageWidth = 0;
                            // Image settings are optional. If absent, null or not an object, the
                            // URL stays empty and the width stays 0, and each key has the same
                            // default on its own.
                            if (studyData.has("thankYouImageSettings") && !studyData.isNull("thankYouImageSettings")) {
                                JSONObject imageSettings = studyData.optJSONObject("thankYouImageSettings");
                                if (imageSettings != null) {
                                    thankYouImageUrl = imageSettings.optString("url", "");
                                    thankYouImageWidth = imageSettings.optInt("width", 0);
                                }
                            }

                            final String finalThankYouImageUrl = thankYouImageUrl;
                            final int finalThankYouImageWidth = thankYouImageWidth;

                            // The activity and the shown flag are checked again when the task
                            // runs, because either may have changed during the delay. A missing
                            // activity or a study already on screen sends
                            // PL_E_ACTIVE_CAMPAIGN_SHOWING instead.
                            TaskExecutor.execute(new DelayedTask(() -> {
                                Activity activity = getResumedActivity(context);
                                if (activity == null || Plotline.getInstance().getStudyShown()) {
                                    DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, DebugParams.of("studyId", studyId));
                                    return;
                                }

                                // The session count rises before the modal is built, so it counts
                                // the attempt even if creation then throws.
                                Plotline.getInstance().incrementSessionCount();
                                try {
                                    FlowManager.getInstance().dismissLoader();
                                    ModalFactory modal = ModalFactory.create(activity,
                                            studyId,
                                            questions,
                                            showThankYouScreen,
                                            finalThankYouScreenText,
                                            finalHidePlotline,
                                            finalThankYouImageUrl,
                                            finalThankYouImageWidth);
                                    // Setting the flag straight after creation makes
                                    // showEligibleCampaigns return early for later events until
                                    // the flag is cleared.
                                    Plotline.getInstance().setStudyShown(true);

                                    // Question images and the thank-you image are preloaded, and
                                    // the built modal is handed to StudyPreloadCallback together
                                    // with the study ID.
                                    CanvasHelper.preloadImages(activity, questions, finalThankYouImageUrl, new StudyPreloadCallback(modal, studyId));
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }

                            }, delay));
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A null context makes getResumedActivity use the activity Plotline holds as resumed.
     */
    public static void trackEvent(String event) {
        Track.trackEvent(event, null, null);
    }

    /**
     * Same as the one-argument form, with properties that trackEvent cleans before use.
     */
    public static void trackEvent(String event, JSONObject properties) {
        Track.trackEvent(event, properties, null);
    }

    /**
     * Walks down the ContextWrapper chain until an Activity is found. It returns null when the
     * chain ends first. For example, an Application context unwraps to a base context that is not
     * a wrapper, so the result is null, and a null context also gives null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A FragmentActivity counts only in the RESUMED or STARTED state; in CREATED it gives null.
     * Any other Activity is returned without a lifecycle check. Exceptions are logged and turned
     * into null.
     */
    public static Activity getResumedActivity(Context context) {
        try {
            Activity activity = context != null ? findActivity(context) : findActivity(Plotline.getInstance().getResumedActivity());
            if (activity != null) {
                if (activity instanceof FragmentActivity) {
                    if (((FragmentActivity) activity).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                        if (((FragmentActivity) activity).getLifecycle().getCurrentState() != Lifecycle.State.STARTED) {
                            return null;
                        }
                    }
                }
            }
            return activity;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }

    }
}
