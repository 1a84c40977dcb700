/*
 * Turns a haptic config into one vibration: play uses a one-shot effect with the config's duration
 * and amplitude on Android O and later, and a plain timed vibration before that, while
 * onStepComplete cancels what is still running. A null config or a missing vibrator service makes
 * both do nothing.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.HapticConfig;

/**
 * Vibrates as a step's haptic config says. Without a config it does nothing.
 */
public class FlowHaptics {
    public final Vibrator vibrator;
    public final HapticConfig config;

    public FlowHaptics(Activity activity, FlowStep step) {
        this(activity, step.haptic);
    }

    public FlowHaptics(Activity activity, HapticConfig config) {
        this.vibrator = (Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        this.config = config;
    }

    public void play() {
        if (config == null || vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitudes outside 1..255, such as 0 or 300, fall back to the device default,
                // since createOneShot rejects them.
                int amplitude = config.amplitude >= 1 && config.amplitude <= 255 ? config.amplitude : VibrationEffect.DEFAULT_AMPLITUDE;
                vibrator.vibrate(VibrationEffect.createOneShot(config.duration, amplitude));
            } else {
                vibrator.vibrate(config.duration);
            }
        } catch (Exception e) {
            // createOneShot also throws on a duration of 0 or less; such a config is logged here
            // and nothing vibrates.
            DebugHelper.logException(e);
        }
    }

    // Once the step is submitted or dismissed, a vibration still running is cut short.
    public void onStepComplete() {
        if (config == null || vibrator == null) return;
        try {
            vibrator.cancel();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
