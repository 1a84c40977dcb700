/*
 * Reads WebView options from JSON. Each boolean is false unless its key holds true, and baseUrl
 * stays null unless a non-null value is given. The no-argument constructor keeps all these
 * defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/** WebView options of a web content node. */
public class WebViewSettings {
    public boolean supportZoom = false;
    public boolean builtInZoomControls = false;
    public boolean displayZoomControls = false;
    public boolean useWideViewPort = false;
    public boolean loadWithOverviewMode = false;
    public boolean loadAsHtml = false;
    public String baseUrl = null;
    public boolean nestedScrolling = false;

    public WebViewSettings() {
    }

    public WebViewSettings(JSONObject json) {
        supportZoom = json.optBoolean("supportZoom");
        builtInZoomControls = json.optBoolean("builtInZoomControls");
        displayZoomControls = json.optBoolean("displayZoomControls");
        useWideViewPort = json.optBoolean("useWideViewPort");
        loadWithOverviewMode = json.optBoolean("loadWithOverviewMode");
        loadAsHtml = json.optBoolean("loadAsHtml");
        // Both checks are needed for baseUrl to stay null on a missing key and on an explicit JSON
        // null. Any other value is read as text through optString.
        if (json.has("baseUrl") && !json.isNull("baseUrl")) {
            baseUrl = json.optString("baseUrl");
        }
        nestedScrolling = json.optBoolean("nestedScrolling");
    }
}
