/*
 * A study is a Campaign built from its init JSON, adding nothing.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class StudyCampaign extends Campaign {
    public StudyCampaign(JSONObject json) {
        super(json);
    }
}
