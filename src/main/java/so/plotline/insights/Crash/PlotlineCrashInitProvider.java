package so.plotline.insights.Crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Declared in the manifest, so Android creates it when the app starts: it installs the crash
 * handler before any app code runs. It serves no data.
 */
public class PlotlineCrashInitProvider extends ContentProvider {
    public static final String PREFS = "plotline_crash";

    /**
     * Android creates content providers before Application.onCreate, which is why the handler is
     * in place this early.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            CrashHandler.install(context);
        }
        // True tells Android the provider loaded.
        return true;
    }

    // Stored in plain prefs, so it is known at the next start before init runs. Enabling also
    // installs the handler if the provider did not (e.g. removed from the app's manifest).
    public static void setCrashAnalyticsEnabled(Context context, boolean enabled) {
        if (enabled) {
            CrashHandler.install(context);
        }
        // Set after install because install copies the stored value, which still holds the old
        // setting until the apply below.
        CrashHandler.enabled = enabled;
        // apply writes in the background, but the in-memory flag above already takes effect.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
    }

    public static boolean isCrashAnalyticsEnabled(Context context) {
        // False by default, so crashes are not saved until this is enabled.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
