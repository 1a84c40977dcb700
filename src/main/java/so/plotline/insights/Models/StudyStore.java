/*
 * Keeps the studies from the init data in two shared maps: study by id, and the set of study ids
 * for each trigger event. load adds to both maps, and clear empties both.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The studies from init, indexed by trigger event. */
public class StudyStore {
    public Map<String, StudyCampaign> studiesById = new ConcurrentHashMap<>();
    /**
     * Maps each event name to the ids of the studies it triggers. Entries are added only by load
     * and removed only by clear.
     */
    public Map<String, Set<String>> studyIdsByEvent = new ConcurrentHashMap<>();

    public void clear() {
        studiesById.clear();
        studyIdsByEvent.clear();
    }

    /**
     * Adds to what is already stored without clearing first, so callers clear before reloading. A
     * repeated id replaces the study in studiesById, but the earlier copy's trigger events still
     * list that id. A null array and non-object entries are skipped.
     */
    public void load(JSONArray studies) {
        for (int i = 0; studies != null && i < studies.length(); i++) {
            JSONObject json = studies.optJSONObject(i);
            if (json == null) continue;
            StudyCampaign study = new StudyCampaign(json);
            studiesById.put(study.id, study);
            for (String event : study.triggerEvents) {
                // A HashSet is created the first time an event appears. A study that lists the
                // same event twice is therefore stored under it once.
                if (!studyIdsByEvent.containsKey(event)) {
                    studyIdsByEvent.put(event, new HashSet<>());
                }
                studyIdsByEvent.get(event).add(study.id);
            }
        }
    }
}
