package so.plotline.insights.Helpers;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;

/** Loads Lottie animations from a url into a view; the caller sets repeats and plays. */
public final class LottieHelper {

    /**
     * context is not used.
     */
    public static void loadAnimation(Context context, LottieAnimationView view, String url) {
        try {
            // A failed load is only logged, instead of Lottie's default throw.
            view.setFailureListener(t -> DebugHelper.log("Lottie load failed: " + t));
            view.setAnimationFromUrl(url);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // onLoaded runs on the main thread once the composition has loaded, onFailed if it fails to.
    public static void loadAnimationWithCallback(Context context, LottieAnimationView view, String url, Runnable onLoaded, Runnable onFailed) {
        try {
            // Both listeners are attached before setAnimationFromUrl starts the load.
            view.addLottieOnCompositionLoadedListener(composition -> onLoaded.run());
            view.setFailureListener(t -> {
                DebugHelper.log("Lottie load failed: " + t);
                onFailed.run();
            });
            view.setAnimationFromUrl(url);
        } catch (Exception e) {
            // A throw during setup is only logged; no callback is run for it.
            DebugHelper.logException(e);
        }
    }
}
