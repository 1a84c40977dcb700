/*
 * Builds a horizontally scrolling row with one tappable item per story of the widget's group. Each
 * item is a round 64 dp cover with a one-line title beneath it. Building the view registers the
 * group with StoryPresenter, so that a tap can open the viewer from the story id alone.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.WidgetData;

/**
 * The row of story covers of a STORIES widget: a round cover image with its title under it. A tap
 * opens the story viewer at that story.
 */
public class StoriesView extends HorizontalScrollView {

    public final WidgetData widgetData;

    public StoriesView(Context context, WidgetData widgetData) {
        super(context);
        this.widgetData = widgetData;
        setHorizontalScrollBarEnabled(false);
        // The viewer finds the group through the ids of its stories
        StoryPresenter.register(widgetData);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes a single child, so every item goes into this one row.
        addView(row);

        // Pixel sizes from dp: 64 dp for the cover and the title width, and 4 dp of padding on
        // each side of every item.
        int size = (int) DisplayUtils.dpToPx(64);
        int spacing = (int) DisplayUtils.dpToPx(4);
        // An empty story list leaves an empty row.
        for (Story story : widgetData.storyGroup.stories) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(spacing, spacing, spacing, spacing);

            ImageView cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(cover, new LinearLayout.LayoutParams(size, size));
            // Glide loads the cover asynchronously, and circleCrop makes it round.
            Glide.with(context).load(story.coverImage).circleCrop().into(cover);

            TextView title = new TextView(context);
            title.setText(story.title);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            // The title takes the cover's width, so a long title is cut with an ellipsis instead
            // of widening the item.
            item.addView(title, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT));

            // A null slide id makes the viewer start at the story's first unseen slide; the
            // context is read when the tap happens.
            item.setOnClickListener(v -> StoryPresenter.show(getContext(), story.storyId, null));
            row.addView(item);
        }
    }
}
