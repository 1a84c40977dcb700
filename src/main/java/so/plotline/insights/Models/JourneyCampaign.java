/*
 * A journey is a Campaign built from its init JSON, adding nothing.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class JourneyCampaign extends Campaign {
    public JourneyCampaign(JSONObject json) {
        super(json);
    }
}
