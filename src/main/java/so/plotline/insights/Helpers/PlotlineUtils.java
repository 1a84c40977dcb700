package so.plotline.insights.Helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/** Shared helpers: JSON handling, internal events, campaigns, and finding views and fragments. */
public final class PlotlineUtils {

    // Campaign id -> time it was last triggered (requested or served).
    public static final ConcurrentHashMap<String, Long> triggeredAt = new ConcurrentHashMap<>();

    // The Room database is used (init cache, events, widgets); false keeps everything in memory.
    public static boolean databaseEnabled = true;

    /**
     * Whole megabytes, rounded down.
     */
    public static class DeviceMemoryInfo {
        public long totalMb;
    }

    /* JSON */

    // Null stays null; null values are dropped; nested objects and arrays are kept as strings.
    public static JSONObject sanitizeProperties(JSONObject props) {
        if (props == null) return null;
        JSONObject out = new JSONObject();
        Iterator<String> keys = props.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = props.opt(key);
            try {
                // Both a Java null and JSONObject.NULL are dropped.
                if (value == null || value == JSONObject.NULL) continue;
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    out.put(key, value);
                } else {
                    // Nested values become their JSON text: {"a":{"b":1}} gives {"a":"{\"b\":1}"}.
                    out.put(key, value.toString());
                }
            } catch (JSONException e) {
                // put throws for a NaN or infinite number; only that key is skipped.
                DebugHelper.logException(e);
            }
        }
        return out;
    }

    // A new object with base's keys, then extra's keys replacing them.
    public static JSONObject mergeJson(JSONObject base, JSONObject extra) {
        // base is copied and never changed.
        JSONObject merged = base == null ? new JSONObject() : copyJson(base);
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // extra's nested objects and arrays are put as they are, not copied.
                    merged.put(key, extra.opt(key));
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
        }
        return merged;
    }

    public static JSONObject copyJson(JSONObject src) {
        if (src == null) return null;
        try {
            // A deep copy made by a round trip through text; if that fails, the copy is empty.
            return new JSONObject(src.toString());
        } catch (JSONException e) {
            DebugHelper.logException(e);
            return new JSONObject();
        }
    }

    // The value as text; JSON null gives null.
    public static String getValue(JSONObject obj, String key) throws JSONException {
        // Unlike opt, get throws for a missing key. {"n":5} gives "5".
        Object value = obj.get(key);
        return value == JSONObject.NULL ? null : String.valueOf(value);
    }

    public static List<JSONObject> toJsonObjects(JSONArray arr) {
        List<JSONObject> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            // Entries that are not objects are skipped.
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    // The array's values as strings, in order; null gives an empty set.
    public static Set<String> toList(JSONArray arr) {
        // Duplicates collapse in first-seen order: ["a","b","a"] gives {a, b}. JSON nulls are
        // skipped.
        Set<String> set = new LinkedHashSet<>();
        if (arr == null) return set;
        for (int i = 0; i < arr.length(); i++) {
            if (!arr.isNull(i)) {
                set.add(arr.optString(i));
            }
        }
        return set;
    }

    public static long getLongField(JSONObject obj, String key) {
        // A null object, a missing key or an unparsable value all give 0.
        return obj == null ? 0 : obj.optLong(key, 0);
    }

    // Push data map -> JSON; values holding a JSON object or array are parsed, others stay strings.
    public static JSONObject parseRemoteMessage(Map<String, String> remoteMessage) {
        JSONObject payload = new JSONObject();
        if (remoteMessage == null) return payload;
        for (Map.Entry<String, String> entry : remoteMessage.entrySet()) {
            String value = entry.getValue();
            try {
                Object parsed = value;
                // A null value is put as null, which leaves the key out of the payload.
                String trimmed = value == null ? "" : value.trim();
                // Only text starting with { or [ after trimming is parsed.
                if (trimmed.startsWith("{")) {
                    parsed = new JSONObject(trimmed);
                } else if (trimmed.startsWith("[")) {
                    parsed = new JSONArray(trimmed);
                }
                payload.put(entry.getKey(), parsed);
            } catch (JSONException e) {
                try {
                    payload.put(entry.getKey(), value);
                } catch (JSONException ignore) {
                    // A key the payload cannot hold is left out
                }
            }
        }
        return payload;
    }

    // A JSON object string (Huawei push data) -> the same string map FCM hands over; throws on
    // a string that is not a JSON object.
    public static Map<String, String> parseJsonString(String dataStr) throws JSONException {
        Map<String, String> data = new HashMap<>();
        JSONObject json = new JSONObject(dataStr);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays become their JSON text; JSON null becomes null.
            data.put(key, json.isNull(key) ? null : json.get(key).toString());
        }
        return data;
    }

    /* Events and campaigns */

    // Sent straight to the backend and to the app's events listener; labels, when given, go with
    // the properties under "labels".
    public static void trackInternalEvent(String name, JSONObject properties, JSONObject labels) {
        try {
            // Copied, so adding the labels does not change the caller's object.
            JSONObject props = properties == null ? new JSONObject() : copyJson(properties);
            // Empty labels are not added.
            if (labels != null && labels.length() > 0) {
                props.put("labels", labels);
            }
            DebugHelper.log("Internal event " + name + " " + props);
            ApiClient.sendEvents(new JSONArray().put(new JSONObject().put("eventName", name).put("properties", props)), null);
            // The app listener is told only after the backend send; if building or sending throws,
            // it is not told.
            Plotline.getInstance().sendEventData(name, props, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Highest priority first; equal priorities keep their order.
    public static void sortCampaigns(List<Campaign> list) {
        // b before a gives descending order; the sort is stable, so ties keep their order.
        Collections.sort(list, (a, b) -> Integer.compare(b.priority, a.priority));
    }

    public static void recordTriggered(List<Campaign> campaigns) {
        for (Campaign c : campaigns) {
            // The list must not hold null campaigns.
            recordTriggered(c.id);
        }
    }

    public static void recordTriggered(String campaignId) {
        if (campaignId != null) {
            // Wall-clock millis; a repeat trigger overwrites the earlier time.
            triggeredAt.put(campaignId, System.currentTimeMillis());
        }
    }

    public static Set<String> getStoryIds(List<Story> stories) {
        Set<String> ids = new LinkedHashSet<>();
        if (stories != null) {
            for (Story story : stories) {
                // Repeated story ids collapse, keeping the order of first appearance.
                ids.add(story.storyId);
            }
        }
        return ids;
    }

    /* Device and SDK state */

    public static DeviceMemoryInfo getMemoryInfo(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Null when the activity service is not available.
        if (am == null) return null;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        DeviceMemoryInfo info = new DeviceMemoryInfo();
        // 3,900,000,000 bytes gives 3719 MB.
        info.totalMb = mi.totalMem / (1024 * 1024);
        return info;
    }

    public static boolean isDatabaseEnabled() {
        return databaseEnabled;
    }

    // Widgets may render from stored widget data before init when widget preload is on.
    public static boolean isRenderEnabled() {
        return Plotline.getInstance().isWidgetPreloadEnabled;
    }

    // Creates and drops one WebView on the main thread, so the first web step opens faster.
    public static void initWebView(Context ctx) {
        // WebViews must be created on the main thread; posting lets this be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                new WebView(ctx).destroy();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /* Views and fragments */

    // The element id of a view: a widget's element id, else its resource entry name; null if none.
    public static String getClientElementId(View view) {
        // A widget's element id wins over its resource id.
        if (view instanceof PlotlineWidget && ((PlotlineWidget) view).elementId != null) {
            return ((PlotlineWidget) view).elementId;
        }
        if (view.getId() == View.NO_ID) return null;
        try {
            // Views whose id is not a resource, such as generated ids, throw here and give null.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The view under root (root included, depth first) that the selector picks when it is valid
     * (its index-th match), else the first whose element id is viewResId.
     */
    public static View findView(Activity activity, View root, String viewResId, ClientElementSelector selector) {
        if (root == null) return null;
        // An invalid selector falls back to matching viewResId.
        ClientElementSelector sel = ClientElementSelector.isValid(selector) ? selector : null;
        // A negative index counts as 0.
        int index = sel != null ? Math.max(sel.index, 0) : 0;
        List<View> matches = new ArrayList<>();
        collect(root, viewResId, sel, matches, index);
        return matches.size() > index ? matches.get(index) : null;
    }

    static void collect(View view, String viewResId, ClientElementSelector sel, List<View> out, int index) {
        // Stops walking once the index-th match has been found; later matches are never needed.
        if (out.size() > index) return;
        // A valid selector decides; without one, the view's client element id
        boolean found;
        if (sel != null) {
            found = matches(sel, view);
        } else {
            // Without a selector, a null viewResId matches nothing.
            found = viewResId != null && viewResId.equals(getClientElementId(view));
        }
        if (found) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), viewResId, sel, out, index);
            }
        }
    }

    // Every criterion the selector names must hold: text, content description, class name.
    static boolean matches(ClientElementSelector sel, View view) {
        // An empty criterion is ignored. Text must equal the TextView's text exactly, so a named
        // text never matches other views.
        if (!sel.text.isEmpty() && !(view instanceof TextView && sel.text.contentEquals(((TextView) view).getText()))) return false;
        if (!sel.contentDescription.isEmpty() && (view.getContentDescription() == null
                || !sel.contentDescription.contentEquals(view.getContentDescription()))) return false;
        // The simple or full class name must match exactly; a subclass does not match its parent's
        // name.
        return sel.className.isEmpty() || sel.className.equals(view.getClass().getSimpleName()) || sel.className.equals(view.getClass().getName());
    }

    public static boolean isShowing(DialogFragment fragment) {
        if (fragment == null) return false;
        Dialog dialog = fragment.getDialog();
        // No dialog yet, or none any more, counts as not showing.
        return dialog != null && dialog.isShowing();
    }

    // Dialog fragments of the SDK itself are not captured, nor ones not showing.
    public static boolean shouldCaptureFragment(DialogFragment fragment) {
        return isShowing(fragment) && fragment.getView() != null
                && !fragment.getClass().getName().startsWith("so.plotline.insights");
    }

    // Compose coordinates without a fragment match any empty requested fragment.
    public static boolean isSameFragment(String requestedFragmentId, String recordedFragmentId) {
        // Null and "" count as the same, so (null, "") matches.
        String requested = requestedFragmentId == null ? "" : requestedFragmentId;
        String recorded = recordedFragmentId == null ? "" : recordedFragmentId;
        return requested.equals(recorded);
    }

    // Every fragment of the resumed activity with its child fragments, depth first in added order.
    public static List<Fragment> getAllFragments() {
        List<Fragment> all = new ArrayList<>();
        // A null list gives an empty result.
        List<Fragment> top = Plotline.getInstance().getCurrentFragments();
        if (top != null) {
            addFragments(top, all);
        }
        return all;
    }

    static void addFragments(List<Fragment> fragments, List<Fragment> out) {
        for (Fragment f : fragments) {
            out.add(f);
            // Only an added fragment has a usable child fragment manager; asking an unattached one
            // throws.
            if (f.isAdded()) {
                addFragments(f.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    /** A visible fragment's on-screen area, in the order fragments were added (bottom to top). */
    public static class FragmentRect extends RectF {
        public final String fragmentId;
        public final View view;

        public FragmentRect(Fragment fragment) {
            // The bounds are taken once, when the rect is built, and are not updated.
            super(DisplayUtils.getScreenBounds(fragment.getView()));
            // The simple class name, so two instances of one class share an id.
            fragmentId = fragment.getClass().getSimpleName();
            view = fragment.getView();
        }
    }

    public static List<RectF> getFragmentRects() {
        return fragmentRects(getAllFragments());
    }

    static List<RectF> fragmentRects(List<Fragment> fragments) {
        List<RectF> rects = new ArrayList<>();
        for (Fragment f : fragments) {
            // A navigation host shows its primary destination.
            if (f instanceof NavHostFragment) {
                // Null when no primary destination is set; it is then skipped.
                f = f.getChildFragmentManager().getPrimaryNavigationFragment();
            }
            if (f != null && f.isVisible() && f.getView() != null) {
                rects.add(new FragmentRect(f));
            }
        }
        return rects;
    }

    public static boolean isOverlapped(View view, String fragmentId, List<Fragment> fragments) {
        return isOverlappedByFragment(view, fragmentId, fragmentRects(fragments));
    }

    /**
     * True when a fragment added after the view's own fragment (the last one holding the view, or
     * the one named fragmentId) covers part of the view.
     */
    public static boolean isOverlappedByFragment(View view, String fragmentId, List<RectF> fragmentRects) {
        // Stays -1 when no rect holds the view, so every rect is checked.
        int own = -1;
        for (int i = 0; i < fragmentRects.size(); i++) {
            RectF r = fragmentRects.get(i);
            if (r instanceof FragmentRect && (contains(((FragmentRect) r).view, view)
                    || ((FragmentRect) r).fragmentId.equals(fragmentId))) {
                // The last match wins, so the topmost fragment holding the view counts as its own.
                own = i;
            }
        }
        RectF bounds = DisplayUtils.getScreenBounds(view);
        for (int i = own + 1; i < fragmentRects.size(); i++) {
            RectF r = fragmentRects.get(i);
            // Later fragments that hold the view contain it rather than cover it.
            if (r instanceof FragmentRect && contains(((FragmentRect) r).view, view)) continue;
            // Touching edges do not count: a view at (0,0,100,100) and a rect starting at x=100 do
            // not intersect. Plain RectFs always take part in this check.
            if (RectF.intersects(r, bounds)) return true;
        }
        return false;
    }

    static boolean contains(View ancestor, View view) {
        View v = view;
        while (v != null) {
            if (v == ancestor) return true;
            // The walk ends at the root, whose parent is not a View.
            if (!(v.getParent() instanceof View)) break;
            v = (View) v.getParent();
        }
        return false;
    }
}
