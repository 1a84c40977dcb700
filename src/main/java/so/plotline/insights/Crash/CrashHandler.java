/*
 * Crash capture and upload share static state: install runs at most once per process, reading the
 * enabled switch from prefs and chaining the handler in front of whatever default handler existed.
 * On a crash, uncaughtException writes one timestamp-named JSON file under the app's files
 * directory through save, then hands the throwable on. uploadPendingCrashes later walks that
 * directory and posts each file's contents wrapped as {"crash": report}.
 */
package so.plotline.insights.Crash;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;

/**
 * The uncaught-exception handler: while crash analytics is enabled, a crash is saved as a JSON
 * report (stack trace, thread, breadcrumbs) in the app's files; the previous handler then runs.
 * Saved reports are uploaded at the next init and deleted once accepted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String DIR = "plotline_crashes";
    /**
     * Volatile because it can be switched from the app's threads while a crashing thread reads it.
     */
    public static volatile boolean enabled = false;
    public static CrashHandler installed;

    public final Context context;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public static synchronized void install(Context context) {
        if (installed != null) return;
        // The application context is kept when available, since the handler stays installed for
        // the life of the process.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        enabled = PlotlineCrashInitProvider.isCrashAnalyticsEnabled(app);
        // The current default is read before this handler replaces it; in the other order previous
        // would point at this handler and the crash would recurse.
        installed = new CrashHandler(app, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (enabled) {
                save(context, thread, throwable);
            }
        } catch (Throwable ignore) {
            // The crash itself goes on to the previous handler, whatever saving it did
        }
        // With no earlier handler the throwable stops here and is not passed on.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    public static File save(Context context, Thread thread, Throwable throwable) throws Exception {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        long now = System.currentTimeMillis();
        // A null getMessage makes org.json drop the message key rather than store null.
        JSONObject report = new JSONObject()
                .put("timestamp", now)
                .put("thread", thread.getName())
                .put("exception", throwable.getClass().getName())
                .put("message", throwable.getMessage())
                .put("stackTrace", trace.toString())
                .put("breadcrumbs", BreadcrumbLogger.getBreadcrumbs())
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("osVersion", Build.VERSION.SDK_INT);
        File dir = new File(context.getFilesDir(), DIR);
        dir.mkdirs();
        // Named by the millisecond time, e.g. now 12345 gives crash_12345.json.
        File file = new File(dir, "crash_" + now + ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    // Each saved report is sent on its own; a report is deleted only once the backend accepts it.
    public static void uploadPendingCrashes(Context context) {
        File[] files = new File(context.getFilesDir(), DIR).listFiles();
        // listFiles returns null when the directory does not exist, as before any crash was saved.
        if (files == null) return;
        for (File file : files) {
            JSONObject report;
            try (FileInputStream in = new FileInputStream(file)) {
                report = new JSONObject(new String(ApiClient.readAll(in), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // An unreadable report is dropped.
                DebugHelper.logException(e);
                file.delete();
                continue;
            }
            try {
                ApiClient.enqueue("/v1/sdk/crashes", new JSONObject().put("crash", report), new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Deletion happens later, in the callback; onFailure leaves the file so
                        // the next call sends it again.
                        file.delete();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            } catch (Exception e) {
                // If enqueue itself throws, the file stays for a later upload.
                DebugHelper.logException(e);
            }
        }
    }
}
