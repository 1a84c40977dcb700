/*
 * Runs in two phases: doInBackground parses the JSON array into FeatureFlagData rows and swaps
 * them into the table, then onPostExecute, which AsyncTask runs on the main thread after it, sets
 * the loaded state and drains the listener list held by Plotline. onPostExecute runs whether or
 * not the write succeeded.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Plotline;

/**
 * Replaces the stored feature flags with init's list, then marks flags loaded and calls each
 * waiting listener once on the main thread.
 */
public class FeatureFlagsUpdate extends AsyncTask<Void, Void, Void> {
    public final Context context;
    public final JSONArray featureFlags;

    public FeatureFlagsUpdate(Context context, JSONArray featureFlags) {
        this.context = context;
        this.featureFlags = featureFlags;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // Opens the database if needed, so getDb on the next line returns it.
            Plotline.getInstance().initializeDb(context);
            UserDatabase db = Plotline.getInstance().getDb();
            FeatureFlagData[] rows = new FeatureFlagData[featureFlags.length()];
            for (int i = 0; i < featureFlags.length(); i++) {
                JSONObject flag = featureFlags.getJSONObject(i);
                FeatureFlagData row = new FeatureFlagData();
                // getString throws when featureFlagId is missing, which abandons the whole batch
                // before anything is deleted, so the old flags stay.
                row.featureFlagId = flag.getString("featureFlagId");
                row.key = flag.optString("key", null);
                row.inTargetGroup = flag.optBoolean("inTargetGroup", false);
                row.experimentType = flag.optString("experimentType", null);
                row.variantId = flag.optString("variantId", null);
                // An object payload is kept as its JSON text.
                Object payload = flag.opt("payload");
                // A string payload stays as is; a missing key or JSON null gives a null column.
                row.payload = (payload == null || payload == JSONObject.NULL) ? null : payload.toString();
                rows[i] = row;
            }
            // Delete and insert share one transaction, so a failed insert rolls back the delete as
            // well.
            db.runInTransaction(() -> {
                db.getFeatureFlagDao().deleteAll();
                db.getFeatureFlagDao().insert(rows);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        try {
            Plotline plotline = Plotline.getInstance();
            // Set before the listeners run, so a listener that checks the loaded state sees true.
            plotline.setIsFeatureFlagsLoaded(true);
            for (FeatureFlagsLoadedListener listener : plotline.getFeatureFlagsLoadedListeners()) {
                // Each listener has its own catch, so one that throws does not stop the rest.
                try {
                    listener.onLoaded();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // Clearing after the loop means each registered listener is called once.
            plotline.clearFeatureFlagsLoadedListeners();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
