/*
 * Finds and measures elements of a page shown in a WebView for native callers. Each static lookup
 * stores its callback in a request list under the bridge's lock and then evaluates a script on the
 * main thread. The script answers by calling one of the @JavascriptInterface methods, which remove
 * the matching requests with take and post each callback to the main thread. A request waits until
 * the page replies. Nothing reaches a page until setWebView has supplied a WebView.
 */
package so.plotline.insights.Helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.ElementSearchObject;

/**
 * Finds elements inside the app's WebView. A JavaScript interface named "PlotlineBridge" is added
 * to the WebView, and the scripts evaluated in the page report back through it: onPosition(id,
 * rect), onPresentElements(ids), onElements(elements). Page values are CSS pixels (dp).
 */
public class WebViewBridge {
    public static final String INTERFACE_NAME = "PlotlineBridge";
    /**
     * Created lazily by getInstance; isActive reads it without creating it, so it reports false
     * until some caller has made the bridge.
     */
    public static WebViewBridge instance;

    public WebView webView;
    public Activity activity;
    public boolean enabled = false;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread created the
     * bridge.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Requests waiting for the page's answer: element id -> callbacks, and the pending searches.
    public final List<Pair> positionRequests = new ArrayList<>();
    public final List<Pair> presenceRequests = new ArrayList<>();
    public final List<WebViewCallback> elementsRequests = new ArrayList<>();

    public interface WebViewCallback {
        void onElements(JSONArray elements);

        void onPosition(RectF position);

        void onPresentElements(List<ElementSearchObject> elements);
    }

    /**
     * Key for a pending request: the element id for position requests, or a copy of the searched
     * object list for presence requests.
     */
    public static class Pair {
        public final Object key;
        public final WebViewCallback callback;

        Pair(Object key, WebViewCallback callback) {
            this.key = key;
            this.callback = callback;
        }
    }

    public static synchronized WebViewBridge getInstance() {
        if (instance == null) {
            instance = new WebViewBridge();
        }
        return instance;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setWebView(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
        // WebView settings and interfaces are touched on the UI thread through onMain; enabled is
        // set right away, possibly before the posted setup has run.
        onMain(() -> {
            try {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(this, INTERFACE_NAME);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
        enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True only when a WebView has been attached and the bridge has not been disabled since.
     */
    public static boolean isActive() {
        WebViewBridge bridge = instance;
        return bridge != null && bridge.enabled && bridge.webView != null;
    }

    // The fragment id has no meaning inside a page; the element is looked up by its id attribute.
    public static void findElementPosition(String clientFragmentId, String clientElementId, WebViewCallback callback) {
        WebViewBridge bridge = getInstance();
        synchronized (bridge) {
            // The request is stored before the script runs, so the reply finds it; several
            // requests for one id are all answered by a single reply.
            bridge.positionRequests.add(new Pair(clientElementId, callback));
        }
        // JSONObject.quote makes the id an escaped string literal for the script; a missing
        // element reports null, which onPosition turns into a null rect.
        bridge.evaluate("(function(){var e=document.getElementById(" + JSONObject.quote(clientElementId) + ");"
                + "var r=e?e.getBoundingClientRect():null;"
                + INTERFACE_NAME + ".onPosition(" + JSONObject.quote(clientElementId) + ",r?JSON.stringify({x:r.left,y:r.top,width:r.width,height:r.height}):null);})()");
    }

    // Answers with the searched objects whose element is in the page and visible in its viewport.
    public static void findPresentElements(List<ElementSearchObject> objects, WebViewCallback callback) {
        // A JSONArray's text form is also a valid JavaScript array literal, so it is pasted into
        // the script as is.
        JSONArray ids = new JSONArray();
        for (ElementSearchObject o : objects) {
            ids.put(o.clientElementId);
        }
        WebViewBridge bridge = getInstance();
        synchronized (bridge) {
            bridge.presenceRequests.add(new Pair(new ArrayList<>(objects), callback));
        }
        // Present means nonzero size with some part inside the window; e.g. a rect with top 900 in
        // an 800-high window is left out.
        bridge.evaluate("(function(){var ids=" + ids + ",found=[];ids.forEach(function(id){var e=document.getElementById(id);"
                + "if(!e)return;var r=e.getBoundingClientRect();"
                + "if(r.width>0&&r.height>0&&r.bottom>0&&r.right>0&&r.top<window.innerHeight&&r.left<window.innerWidth)found.push(id);});"
                + INTERFACE_NAME + ".onPresentElements(JSON.stringify(found));})()");
    }

    // Every element with an id attribute, as {clientElementId, clientFragmentId, isWidget, position}.
    public static void getWebViewElements(WebViewCallback callback) {
        WebViewBridge bridge = getInstance();
        synchronized (bridge) {
            bridge.elementsRequests.add(callback);
        }
        // Zero-size elements are skipped and values are rounded to whole CSS pixels; unlike
        // onPosition, these positions are not scaled by density.
        bridge.evaluate("(function(){var out=[];document.querySelectorAll('[id]').forEach(function(e){var r=e.getBoundingClientRect();"
                + "if(r.width>0&&r.height>0)out.push({clientElementId:e.id,clientFragmentId:'',isWidget:false,"
                + "position:{x:Math.round(r.left),y:Math.round(r.top),width:Math.round(r.width),height:Math.round(r.height)}});});"
                + INTERFACE_NAME + ".onElements(JSON.stringify(out));})()");
    }

    /**
     * The script's return value is discarded; results come back only through the interface
     * methods.
     */
    public void evaluate(String script) {
        onMain(() -> {
            try {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Runs inline when already on the main thread, keeping the caller's order; otherwise queues
     * the work on the main thread.
     */
    public void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /* Called by the page. Callbacks run on the main thread. */

    // rectJson {x, y, width, height} in dp relative to the WebView, or null when absent.
    @JavascriptInterface
    public void onPosition(String elementId, String rectJson) {
        // WebView calls JavaScript interface methods on a background thread, which is why each
        // callback is sent through onMain.
        RectF rect = null;
        try {
            if (rectJson != null && !rectJson.equals("null")) {
                JSONObject r = new JSONObject(rectJson);
                // CSS pixels become screen pixels: with density 2.75, x 10 and width 100 give left
                // 27.5 and right 302.5.
                float density = webView.getResources().getDisplayMetrics().density;
                float x = (float) r.getDouble("x") * density, y = (float) r.getDouble("y") * density;
                rect = new RectF(x, y, x + (float) r.getDouble("width") * density, y + (float) r.getDouble("height") * density);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // On a parse failure the rect stays null and the waiting callbacks are still called with
        // it.
        final RectF position = rect;
        for (Pair p : take(positionRequests, elementId)) {
            onMain(() -> p.callback.onPosition(position));
        }
    }

    // idsJson: the ids of the present elements.
    @JavascriptInterface
    @SuppressWarnings("unchecked")
    public void onPresentElements(String idsJson) {
        Set<String> ids = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(idsJson);
            for (int i = 0; i < arr.length(); i++) {
                ids.add(arr.getString(i));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // One reply settles every pending presence search; each keeps only its own objects whose
        // id is in the reply.
        for (Pair p : take(presenceRequests, null)) {
            List<ElementSearchObject> present = new ArrayList<>();
            for (ElementSearchObject o : (List<ElementSearchObject>) p.key) {
                if (ids.contains(o.clientElementId)) {
                    present.add(o);
                }
            }
            onMain(() -> p.callback.onPresentElements(present));
        }
    }

    @JavascriptInterface
    public void onElements(String elementsJson) {
        // A malformed reply leaves elements null, so the callbacks receive null rather than an
        // empty array.
        JSONArray elements = null;
        try {
            elements = new JSONArray(elementsJson);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        List<WebViewCallback> callbacks;
        // Same monitor as take and the request-adding code, so a callback is either answered by
        // this reply or kept for the next one.
        synchronized (this) {
            callbacks = new ArrayList<>(elementsRequests);
            elementsRequests.clear();
        }
        final JSONArray result = elements;
        for (WebViewCallback cb : callbacks) {
            onMain(() -> cb.onElements(result));
        }
    }

    // Removes and returns the requests for this key (all of them for a null key).
    public synchronized List<Pair> take(List<Pair> requests, String key) {
        List<Pair> taken = new ArrayList<>();
        for (int i = 0; i < requests.size(); i++) {
            if (key == null || key.equals(requests.get(i).key)) {
                // remove(i--) steps back after a removal so the element shifted into slot i is
                // checked too; e.g. keys [a, a, b] taking a removes both a entries.
                taken.add(requests.remove(i--));
            }
        }
        return taken;
    }
}
