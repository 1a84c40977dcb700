package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The journeys from init, indexed by trigger event. */
public class JourneyStore {
    public Map<String, JourneyCampaign> journeysById = new ConcurrentHashMap<>();
    public Map<String, Set<String>> journeyIdsByEvent = new ConcurrentHashMap<>();

    public void clear() {
        journeysById.clear();
        journeyIdsByEvent.clear();
    }

    /**
     * Adds to what is already loaded, so call clear first to replace everything. Non-object
     * entries are skipped, and a repeated id replaces the earlier journey.
     */
    public void load(JSONArray journeys) {
        for (int i = 0; journeys != null && i < journeys.length(); i++) {
            JSONObject json = journeys.optJSONObject(i);
            if (json == null) continue;
            JourneyCampaign journey = new JourneyCampaign(json);
            journeysById.put(journey.id, journey);
            for (String event : journey.triggerEvents) {
                // Each event gets its set on first use; the set keeps an id only once however
                // often it is added.
                if (!journeyIdsByEvent.containsKey(event)) {
                    journeyIdsByEvent.put(event, new HashSet<>());
                }
                journeyIdsByEvent.get(event).add(journey.id);
            }
        }
    }

    /**
     * Once entered, a journey is no longer requested on its trigger events: its next flows come
     * from the backend. It stays in journeysById for its labels.
     */
    public void enterJourney(String journeyId) {
        // Sets emptied here stay in the map under their event.
        for (Set<String> ids : journeyIdsByEvent.values()) {
            ids.remove(journeyId);
        }
    }
}
