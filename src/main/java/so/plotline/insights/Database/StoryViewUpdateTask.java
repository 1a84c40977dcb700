/*
 * Records, off the main thread, the slide index a story has reached, keeping the highest index
 * seen. Without a database it does nothing. Otherwise it reads the story's row and either inserts
 * a new one stamped with the current time or, when the new index is higher, overwrites the index
 * and timestamp.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class StoryViewUpdateTask extends AsyncTask<Void, Void, Void> {

    public String storyId;
    public Integer lastViewedSlideIndex;

    public StoryViewUpdateTask(String storyId, Integer lastViewedSlideIndex) {
        this.storyId = storyId;
        this.lastViewedSlideIndex = lastViewedSlideIndex;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        if (plotline.getDb() == null) {
            return null;
        }
        try {
            StoryViewDao storyViewDao = plotline.getDb().getStoryViewDao();
            StoryView existingStoryView = storyViewDao.getStoryView(storyId);
            // A new row takes the index as given, even null, with the current time in
            // milliseconds.
            if (existingStoryView == null) {
                StoryView storyView = new StoryView();
                storyView.storyId = storyId;
                storyView.lastViewedSlideIndex = lastViewedSlideIndex;
                storyView.lastUpdated = System.currentTimeMillis();
                storyViewDao.insert(storyView);
            } else {
                // Only a strictly higher index is saved, e.g. a stored 3 stays when 2 arrives. A
                // stored null is replaced by any index; a null index updates nothing.
                if (lastViewedSlideIndex != null) {
                    if (existingStoryView.lastViewedSlideIndex == null || lastViewedSlideIndex > existingStoryView.lastViewedSlideIndex) {
                        storyViewDao.updateLastViewed(storyId, lastViewedSlideIndex, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            // Database errors are logged and the task still finishes, returning null.
            DebugHelper.logException(e);
        }
        return null;
    }
}
