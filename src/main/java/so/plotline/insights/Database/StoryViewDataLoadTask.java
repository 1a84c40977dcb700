/*
 * Loads, off the main thread, the saved slide index for each given story and hands a map from
 * story id to index to the listener when done. doInBackground collects the ids, queries them in a
 * single getStoryViews call, and returns an empty map when the lookup throws or returns null.
 * onPostExecute then passes that map, which is never null, to the listener if one was given.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

public class StoryViewDataLoadTask extends AsyncTask<Void, Void, Map<String, Integer>> {

    public interface StoryViewDataListener {
        void onStoryViewDataLoaded(Map<String, Integer> storyViewData);
    }

    public final StoryViewDataListener listener;
    public final List<Story> stories;

    public StoryViewDataLoadTask(List<Story> stories, StoryViewDataListener listener) {
        this.stories = stories;
        this.listener = listener;
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        try {
            List<String> storyIds = new ArrayList<>();
            for (Story story : stories) {
                storyIds.add(story.storyId);
            }
            StoryViewDao storyViewDao = Plotline.getInstance().getDb().getStoryViewDao();
            List<StoryView> storyViews = storyViewDao.getStoryViews(storyIds);
            if (storyViews == null) {
                return new HashMap<>();
            }

            Map<String, Integer> storyViewData = new HashMap<>();
            for (StoryView storyView: storyViews) {
                // A story with no row is absent, and a row with a null index maps to null, so get
                // returns null in both cases.
                storyViewData.put(storyView.storyId, storyView.lastViewedSlideIndex);
            }
            return storyViewData;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return new HashMap<>();
    }

    @Override
    public void onPostExecute(Map<String, Integer> storyViewData) {
        super.onPostExecute(storyViewData);
        if (listener != null) {
            listener.onStoryViewDataLoaded(storyViewData);
        }
    }
}
