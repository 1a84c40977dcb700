/*
 * Stores one batch of user attributes on a background thread and reports them to the server. The
 * constructor copies the given JSON and notifies AttributeMonitor. doInBackground then does one of
 * two things. If the Plotline singleton is not yet initialized, it hands the copy over to be held.
 * Otherwise it fills an empty object with device defaults, registers keys the singleton does not
 * yet know, and upserts each key into the attribute table. It then emits a "$identify" event,
 * either sent at once through ApiClient when any key is realtime, or queued on EventsBatchUploader
 * according to the metric events type. Failures inside the storage and event steps are logged
 * rather than thrown.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskExecutor;

public class AttributesUploadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Payload for every later step, made by PlotlineUtils.copyJson from the constructor argument;
     * doInBackground may add default keys to it before storing and sending.
     */
    public final JSONObject attributes;

    public AttributesUploadTask(JSONObject attributes) {
        this.attributes = PlotlineUtils.copyJson(attributes);
        // AttributeMonitor is told about the caller's own object, before any default keys are
        // added, not the copy kept in attributes.
        AttributeMonitor.onAttributesSet(attributes);
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Before initialization the attributes are only handed to Plotline to hold; this task
        // registers, stores and sends nothing in that case.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitAttributes(this.attributes);
            return null;
        }
        Plotline plotline = Plotline.getInstance();
        // Only an empty object gets the defaults, e.g. {} becomes os, deviceModel,
        // deviceManufacturer, appVersionCode, appVersion, androidVersion, sdkVersion, locale and
        // userId; a non-empty object keeps just the caller's keys.
        if (attributes != null && attributes.length() == 0) {
            try {
                attributes.put("os", plotline.getDefaultAttributes().getOs());
                attributes.put("deviceModel", plotline.getDefaultAttributes().getDeviceModel());
                attributes.put("deviceManufacturer", plotline.getDefaultAttributes().getDeviceManufacturer());
                attributes.put("appVersionCode", plotline.getDefaultAttributes().getAppVersionCode());
                attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                attributes.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
                attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
                attributes.put("locale", plotline.getsLocale());
                attributes.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        // attributes which were set for first time
        JSONArray attributesNew = new JSONArray();

        // A key counts as new when plotline.getAttributes() lacks it, e.g. with known keys {os}
        // and incoming os and plan, only plan is collected for registration.
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!plotline.getAttributes().contains(key)) {
                attributesNew.put(key);
            }
        }

        // register the newly seen attributes
        if (plotline.shouldRegisterAttributesEvents() && attributesNew.length() > 0) {
            ApiClient.registerAttributes(attributesNew);
        }

        // Without a database nothing is stored and no $identify event is sent, although newly seen
        // keys may already have been registered above.
        if (plotline.getDb() == null) {
            return null;
        }
        try {
            AttributeDao dao = plotline.getDb().getAttributeDao();
            Iterator<String> keysToStore = attributes.keys();
            while (keysToStore.hasNext()) {
                String key = keysToStore.next();
                // Each key is upserted: no row means insert, an existing row has its value
                // replaced; a JSONException on one key is logged and the loop goes on to the next.
                Attribute attribute = dao.getAttribute(key);

                if (attribute == null) {
                    try {
                        Attribute newAttribute = new Attribute();
                        newAttribute.name = key;
                        newAttribute.value = PlotlineUtils.getValue(attributes, key);
                        dao.insert(newAttribute);
                    } catch (JSONException e) {
                        DebugHelper.logException(e);
                    }
                } else {
                    try {
                        dao.updateAttribute(key, PlotlineUtils.getValue(attributes, key));
                    } catch (JSONException e) {
                        DebugHelper.logException(e);
                    }
                }
            }

            String metricEventType = Plotline.getInstance().getMetricEventsType();
            // check if this is real Time attribute
            Set<String> realTimeAttributes = Plotline.getInstance().getRealtimeAttributes();
            boolean isRealTimeAttribute = false;
            // is atleast one attribute a real time one
            Iterator<String> attrs = attributes.keys();
            // A null or empty realtime set skips the scan and leaves the event on the batched
            // path; a single matching key is enough to stop early.
            if (realTimeAttributes != null && !realTimeAttributes.isEmpty()) {
                while (attrs.hasNext()) {
                    String key = attrs.next();
                    if (realTimeAttributes.contains(key)) {
                        isRealTimeAttribute = true;
                        break;
                    }
                }
            }

            if (isRealTimeAttribute) {
                // Realtime path: the whole attribute object is sent at once as a single $identify
                // event, whatever the metric events type is.
                JSONObject eventJSON = new JSONObject()
                        .put("eventName", "$identify")
                        .put("properties", attributes);
                ApiClient.sendEvents(new JSONArray().put(eventJSON), new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Widgets listed under data.updatedWidgets go to a PendingEventStore
                            // run on TaskExecutor; a missing or empty array does nothing, and a
                            // response without a data object is logged.
                            JSONArray widgetsJson = response.getJSONObject("data").optJSONArray("updatedWidgets");
                            if (widgetsJson != null && widgetsJson.length() > 0) {
                                PendingEventStore pendingEventStore = new PendingEventStore(widgetsJson, true, true);
                                TaskExecutor.execute(pendingEventStore);
                            }
                        } catch (Exception error) {
                            DebugHelper.logException(error);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                // Batched path: ALL queues every attribute, SELECTED queues only keys in the
                // stored attribute list and only when that list is non-empty, and any other type
                // queues nothing.
                if (metricEventType.equals("ALL")) {
                    DebugHelper.log("Uploading Attributes" + attributes);
                    MetricEvent identifyEvent = new MetricEvent("$identify",
                            attributes);
                    EventsBatchUploader.enqueue(identifyEvent);
                } else if (metricEventType.equals("SELECTED") && !Plotline.getInstance().getStoredAttributes().isEmpty()) {
                    // For example, stored attributes {plan} with incoming plan and os give an
                    // event holding only plan; with no overlap no event is queued.
                    JSONObject attributesToRegister = new JSONObject();
                    Iterator<String> keysItr = attributes.keys();
                    while (keysItr.hasNext()) {
                        String key = keysItr.next();
                        if (Plotline.getInstance().getStoredAttributes().contains(key)) {
                            attributesToRegister.put(key, PlotlineUtils.getValue(attributes, key));
                        }
                    }

                    if (attributesToRegister.length() > 0) {
                        MetricEvent identifyEvent = new MetricEvent("$identify",
                                attributesToRegister);
                        EventsBatchUploader.enqueue(identifyEvent);
                    }
                }
            }
        } catch (Exception error) {
            DebugHelper.logException(error);
        }
        return null;
    }
}
