package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.Stories.StoryVideoCallback;
import so.plotline.insights.Models.AnchorCriteria;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Loads what a step, slide or study shows before it is shown: its images are fetched into Glide's
 * cache off the main thread, then the listener is told on the main thread.
 */
public final class CanvasHelper {

    public interface CanvasListener {
        void onLoaded();

        void onFailed(String reason);
    }

    /**
     * A null step gives no urls, and onLoaded is still posted.
     */
    public static void loadResources(Context context, FlowStep step, CanvasListener listener) {
        List<String> urls = new ArrayList<>();
        if (step != null) {
            collectImages(step.layout, urls);
        }
        preload(context, urls, listener);
    }

    // A slide's canvas elements and the step they are shown with.
    public static void loadResources(Context context, Slide slide, FlowStep step, CanvasListener listener) {
        List<String> urls = new ArrayList<>();
        if (step != null) {
            collectImages(step.layout, urls);
        }
        if (slide != null) {
            // Both the slide's elements and the step's layout are loaded before the slide shows.
            for (CanvasElement element : slide.canvasElements) {
                collectImages(element.layout, urls);
            }
        }
        preload(context, urls, listener);
    }

    public static void loadResourcesForSteps(Context context, List<FlowStep> steps, CanvasListener listener) {
        List<String> urls = new ArrayList<>();
        // Null steps are skipped; the list itself must not be null.
        for (FlowStep step : steps) {
            if (step != null) {
                collectImages(step.layout, urls);
            }
        }
        preload(context, urls, listener);
    }

    // The study's images: its thank-you image (questions carry no images of their own).
    public static void preloadImages(Activity activity, List questions, String thankYouImageUrl, CanvasListener listener) {
        List<String> urls = new ArrayList<>();
        if (thankYouImageUrl != null && !thankYouImageUrl.isEmpty()) {
            urls.add(thankYouImageUrl);
        }
        preload(activity, urls, listener);
    }

    // The urls of the IMAGE nodes of a layout tree, depth first.
    static void collectImages(AnchorCriteria node, List<String> urls) {
        if (node == null) return;
        // Empty content is not collected.
        if ("IMAGE".equals(node.type) && node.content != null && !node.content.isEmpty()) {
            urls.add(node.content);
        }
        for (AnchorCriteria child : node.children) {
            collectImages(child, urls);
        }
    }

    // The first image that fails ends the load with onFailed; without shouldEnableImageFail it is skipped.
    static void preload(Context context, List<String> urls, CanvasListener listener) {
        // The application context, so the pooled work does not hold on to an activity.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // Glide's get() blocks, so the urls are loaded on the pool one after another, in order.
        TaskExecutor.pool.execute(() -> {
            for (String url : urls) {
                try {
                    // Waits until the image is in Glide's cache; a failed load throws here.
                    Glide.with(app).load(url).submit().get();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    // With image failure off, a failing image is logged and the rest still load.
                    if (!Plotline.getInstance().getShouldEnableImageFail()) continue;
                    main.post(() -> listener.onFailed("Image failed to load: " + url));
                    // Returning here means onLoaded is never posted after onFailed; the listener
                    // gets exactly one call.
                    return;
                }
            }
            // An empty list posts onLoaded at once, but always through the main handler, never
            // inline.
            main.post(listener::onLoaded);
        });
    }

    /**
     * Downloads a story video into the cache (once per url), then hands its path and pixel size
     * to the callback on the main thread, or the error.
     */
    public static class VideoDownloadTask extends AsyncTask<Void, Void, File> {
        public final Context context;
        public final String url;
        public final StoryVideoCallback callback;
        public Exception error;
        public int height, width;

        public VideoDownloadTask(Context context, String url, StoryVideoCallback callback) {
            // The application context, so a running download does not hold an activity.
            this.context = context.getApplicationContext();
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                File dir = new File(context.getCacheDir(), "plotline_videos");
                dir.mkdirs();
                // The same url always maps to the same file name, so a finished download is
                // reused.
                File file = new File(dir, Integer.toHexString(url.hashCode()) + ".mp4");
                if (!file.exists()) {
                    // Written under a .part name and renamed at the end, so a partial download
                    // never has the final name and is never taken as cached.
                    File tmp = new File(dir, file.getName() + ".part");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int n = in.read(buf);
                        // read returns -1 at the end of the stream, which ends the loop.
                        while (n > 0) {
                            out.write(buf, 0, n);
                            n = in.read(buf);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // A failed rename becomes the task's error.
                    if (!tmp.renameTo(file)) throw new Exception("Could not save video " + url);
                }
                // The size is read for cached files too.
                readSize(file);
                return file;
            } catch (Exception e) {
                // A null result tells onPostExecute to report this error.
                error = e;
                return null;
            }
        }

        // An unreadable size stays 0.
        void readSize(File file) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                // A missing entry gives null and parseInt throws; if only the width fails, the
                // height already read is kept.
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            } catch (Exception e) {
                DebugHelper.logException(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                    // Releasing a retriever that failed to open can throw; nothing is left to free
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                callback.onVideoReady(file.getAbsolutePath(), height, width);
            } else {
                callback.onVideoError(error);
            }
        }
    }
}
