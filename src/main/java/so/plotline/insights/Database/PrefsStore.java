/*
 * Wraps one encrypted SharedPreferences file behind static read and write helpers that catch every
 * failure. The file is opened lazily by getPrefs, cached in prefs, and rebuilt from scratch once
 * if opening fails. Each helper reaches the file only through getPrefs and falls back to doing
 * nothing or returning the caller's default, so a failed open leaves the app running without
 * stored values. Notification ids are kept as one JSON array string, newest first and capped at
 * fifteen.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class PrefsStore {
    public static final Gson gson = new Gson();
    /**
     * Gson needs this TypeToken-derived type to rebuild the stored JSON array as a List<String>; a
     * plain List.class would lose the element type.
     */
    public static final Type listType = new TypeToken<List<String>>(){}.getType();
    /**
     * Null until the first successful open and set back to null by resetEncryptedPrefs; it stays
     * null if both open attempts fail.
     */
    public static SharedPreferences prefs = null;

    /**
     * Guards the lazy open in getPrefs so two threads can't both build the encrypted file at once.
     */
    public static final Object lock = new Object();

    /**
     * Opens the file early so later calls find prefs cached; if this fails, prefs stays null and
     * the next getPrefs call tries again.
     */
    public static void init(Context context) {
        try {
            getPrefs(context);
        } catch (Exception e) {
            // Ignore: best-effort initialization
        }
    }

    /**
     * Builds the master key, which MasterKey creates in the Android keystore under the alias if it
     * is absent, and opens the file with it: pref keys use AES256-SIV and values AES256-GCM.
     * Throws when the stored key or file can't be used.
     */
    public static SharedPreferences createEncryptedPrefs(Context context) throws Exception {
        String keyAlias = "_plotline_master_key_";
        String prefsFileName = "PlotlineSharedPrefs";
        MasterKey masterKey = new MasterKey.Builder(
                context,
                keyAlias
        ).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(
           context,
           prefsFileName,
           masterKey,
           EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
           EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    public static void deletePrefsFile(Context context) {
        String prefsFileName = "PlotlineSharedPrefs";
        // Context.deleteSharedPreferences exists from API 24; on older devices the backing XML
        // file is removed by path, and the result of delete is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(prefsFileName);
        } else {
            File prefsFile = new File(
                    context.getApplicationInfo().dataDir + "/shared_prefs/" + prefsFileName + ".xml"
            );
            //noinspection ResultOfMethodCallIgnored
            prefsFile.delete();
        }
    }

    /**
     * Deletes the file and its master key together, so the next create starts with an empty file
     * and a fresh key. Errors in either step are ignored, and the cache is cleared either way.
     */
    public static void resetEncryptedPrefs(Context context) {
        String keyAlias = "_plotline_master_key_";
        try {
            deletePrefsFile(context);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(keyAlias);
        } catch (Exception e) {
            // Ignore
        }
        prefs = null;
    }

    /**
     * Returns the cached prefs or opens them: a first attempt as is, then one reset-and-retry. If
     * both fail it returns null without throwing, so a caller that dereferences the result lands
     * in its own catch block.
     */
    public static SharedPreferences getPrefs(Context context) throws Exception {
        synchronized (lock) {
            if (prefs == null) {
                try {
                    prefs = createEncryptedPrefs(context);
                } catch (Exception e) {
                    // A reset wipes any values already stored, trading them for a usable file.
                    try {
                        resetEncryptedPrefs(context);
                        prefs = createEncryptedPrefs(context);
                    } catch (Exception e2) {
                        // Ignore: prefs creation failed twice (best-effort)
                    }
                }
            }
            return prefs;
        }
    }

    /**
     * Synchronized on the class, so two concurrent adds can't both read the same list and lose an
     * id. The newest id goes to index 0 and the tail is trimmed; with 15 ids stored, adding one
     * makes 16 and the oldest, at index 15, is dropped. Duplicates are not filtered.
     */
    public static synchronized void addNotificationId(Context context, String newId) {
        if (context == null) return;
        try {
            SharedPreferences prefs = PrefsStore.getPrefs(context);
            List<String> notificationIds = getNotificationIds(context);

            notificationIds.add(0, newId); // Add at the beginning

            // Pruning the list to keep only 15 elements
            final int MAX_IDS = 15;
            while (notificationIds.size() > MAX_IDS) {
                notificationIds.remove(notificationIds.size() - 1); // Remove last element
            }

            String json = gson.toJson(notificationIds);
            prefs.edit().putString("notificationIds", json).apply();
        } catch (Exception e) {
            // Ignore: best-effort persistence
        }
    }

    /**
     * A null context, a missing entry or any failure, including an unopened file, yields a new
     * empty ArrayList.
     */
    public static List<String> getNotificationIds(Context context) {
        if (context == null) return new ArrayList<>();
        try {
            SharedPreferences prefs = PrefsStore.getPrefs(context);
            String json = prefs.getString("notificationIds", null);
            if (json == null) {
                return new ArrayList<>();
            }
            return gson.fromJson(json, listType);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * A null key or value is ignored rather than stored; apply writes to disk asynchronously.
     */
    public static void putString(Context context, String key, String value) {
        if (context == null || key == null || value == null) return;
        try {
            PrefsStore.getPrefs(context).edit().putString(key, value).apply();
        } catch (Exception e) {
            // Ignore: best-effort persistence
        }
    }

    /**
     * defValue comes back for a null context or key, an absent entry, or any failure.
     */
    public static String getString(Context context, String key, String defValue) {
        if (context == null || key == null) return defValue;
        try {
            return PrefsStore.getPrefs(context).getString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Same pattern as putString; a long can't be null, so only context and key are checked.
     */
    public static void putLong(Context context, String key, long value) {
        if (context == null || key == null) return;
        try {
            PrefsStore.getPrefs(context).edit().putLong(key, value).apply();
        } catch (Exception e) {
            // Ignore: best-effort persistence
        }
    }
}
