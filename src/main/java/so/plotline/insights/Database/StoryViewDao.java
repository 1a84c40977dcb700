/*
 * Declares the Room queries on the storyview table: insert new rows, overwrite one story's slide
 * index and timestamp, fetch one story, or fetch many by a list of ids.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryViewDao {
    @Insert
    void insert(StoryView... storyViews);

    @Query("UPDATE storyview SET last_viewed_slide_index = :lastViewedSlideIndex, lastUpdated = :lastUpdated  WHERE storyId = :storyId")
    void updateLastViewed(String storyId, Integer lastViewedSlideIndex, Long lastUpdated);

    @Query("SELECT * FROM storyview where storyId = :storyId LIMIT 1")
    StoryView getStoryView(String storyId);

    @Query("SELECT * FROM storyview where storyId IN (:storyIdList)")
    List<StoryView> getStoryViews(List<String> storyIdList);
}
