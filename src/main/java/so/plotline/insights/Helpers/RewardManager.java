package so.plotline.insights.Helpers;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

/** Hands rewards granted by a REWARD action to the app through its events listener. */
public class RewardManager {
    public static RewardManager instance;
    public JSONObject lastReward;

    /**
     * Created on first use; synchronized so concurrent first calls get the same instance.
     */
    public static synchronized RewardManager getInstance() {
        if (instance == null) {
            instance = new RewardManager();
        }
        return instance;
    }

    // A step without a reward grants nothing.
    public void onReward(JSONObject reward) {
        if (reward == null) return;
        // Stored before the event is sent, so it is set even if sending throws.
        lastReward = reward;
        Plotline.getInstance().sendEventData("Plotline Reward", reward, null);
    }
}
