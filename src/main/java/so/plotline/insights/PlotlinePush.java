/*
 * Registers push tokens and notification permission state, then turns incoming push data into
 * posted Android notifications. showNotification and showAmplifiedNotification parse a payload
 * into a NotificationPayload, skip logged-out or already-shown pushes, and hand off to
 * buildAndShowNotification. That method sets the click intent and channel, then either renders
 * custom remote views when progressData is present or loads the large icon and then the big
 * picture through Glide before notifyAndTrack posts and reports "show". Shown IDs are kept both in
 * PrefsStore and in the shown-notification table, and click listeners and queued click payloads
 * live on the lazily created singleton. Most entry points run their work on TaskExecutor
 * background tasks and log exceptions through DebugHelper instead of rethrowing.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.ShownNotificationDao;
import so.plotline.insights.Database.ShownNotification;
import so.plotline.insights.FlowViews.ExpandedViewRenderer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Models.NotificationPayload;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.PushAmpManager;
import so.plotline.insights.Tasks.TaskExecutor;

public class PlotlinePush {

    /**
     * Shared instance created lazily by getInstance; the static helpers reach the listener fields
     * and the click queue through it rather than through an instance passed in.
     */
    public static PlotlinePush instance;
    public PlotlinePushPermissionListener pushPermissionListener = null;
    public PlotlineNotificationListener notificationClickListener;
    /**
     * Holds click payloads that arrive while no click listener is set;
     * setPlotlineNotificationClickListener replays them in arrival order and then empties the
     * list.
     */
    public ArrayList<JSONObject> pendingClickPayloads = new ArrayList<>();

    /**
     * Sends the token and then re-reads the system notification switch, so the granted flag is
     * reported along with each new token; failures from either step are only logged.
     */
    public void setPushToken(Context context, String token, String type) {
        try {
            ApiClient.sendPushToken(context, token, type);
            PlotlinePush.checkPushNotificationPermission(context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The icon ID is stored as a string by setPlotlineNotificationMetaData; the default "0" means
     * nothing was saved and yields null, which buildAndShowNotification replaces with the bundled
     * logo. A stored value that is not an integer makes parseInt throw to the caller.
     */
    public PlotlineNotificationConfig getNotificationConfig(Context context) {
        int smallIconResId = Integer.parseInt(PrefsStore.getString(context, "notificationSmallIcon", "0"));

        if (smallIconResId != 0) {
            return new PlotlineNotificationConfig(smallIconResId);
        }

        return null;
    }

    public PlotlinePushPermissionListener getPlotlinePushPermissionListener() {
        return PlotlinePush.getInstance().pushPermissionListener;
    }

    /**
     * The "customData" string is the one buildPayloadBundle wrote from payload.customData; it is
     * parsed back into JSON and routed through sendClickData, and a missing or malformed value
     * ends in a logged JSONException.
     */
    public void notifyNotificationClicked(Bundle payload) {
        try {
            JSONObject customData = new JSONObject(payload.getString("customData"));
            sendClickData(customData);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Delivers at once when a listener is registered, otherwise queues the payload so a click that
     * opens the app before the host sets a listener is still delivered later.
     */
    public void sendClickData(JSONObject payloadJson) {
        try {
            PlotlineNotificationListener listener = notificationClickListener;
            if (listener != null) {
                listener.onNotificationClickedPayloadReceived(payloadJson);
            } else {
                pendingClickPayloads.add(payloadJson);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static PlotlinePush getInstance() {
        if (PlotlinePush.instance == null)
            PlotlinePush.instance = new PlotlinePush();
        return PlotlinePush.instance;
    }

    /**
     * The FCM token is first saved through the identity manager and then sent with type "fcm";
     * both steps run on a background task, so this returns before either finishes.
     */
    public static void setFcmToken(final Context context, final String token) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    Plotline.getInstance().getIdentityManager().saveFcmToken(token);
                    PlotlinePush.getInstance().setPushToken(context, token, "fcm");
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Same flow as setFcmToken with type "huawei", but the token is not saved through the identity
     * manager.
     */
    public static void setHuaweiToken(final Context context, final String token) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    PlotlinePush.getInstance().setPushToken(context, token, "huawei");
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Opens PlotlinePushActivity with a "requestPermission" flag inside a nested "bundle" extra;
     * overridePendingTransition(0, 0) removes the launch animation so the helper activity opens
     * without a visible transition.
     */
    public static void requestPushPermission(Activity activity) {
        if (activity == null)
            return;

        try {
            Intent intent = new Intent(activity, PlotlinePushActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("requestPermission", true);
            intent.putExtra("bundle", bundle);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Read-increment-write on a string preference: a stored "2" becomes 3, is sent through
     * Plotline.identify, and only then written back, so an exception from identify leaves the
     * stored count unchanged.
     */
    public static void incrementPushPermissionCount(final Context context) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    int count = Integer.parseInt(PrefsStore.getString(context, "pushPermissionCount", "0")) + 1;
                    Plotline.identify(new JSONObject().put("pushPermissionCount", count));
                    PrefsStore.putString(context, "pushPermissionCount", String.valueOf(count));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Overwrites the stored count instead of adding to it, in the same identify-then-store order
     * as incrementPushPermissionCount.
     */
    public static void setPushPermissionCount(final Context context, final int count) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    Plotline.identify(new JSONObject().put("pushPermissionCount", count));
                    PrefsStore.putString(context, "pushPermissionCount", String.valueOf(count));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Picks the settings screen by API level: Oreo and later open the per-app notification
     * settings with the package extra; Lollipop through Nougat use the same action string with the
     * older "app_package" and "app_uid" extras; earlier versions fall back to the app details
     * screen for the package URI.
     */
    public static void redirectToSettings(Activity activity) {
        if (activity == null)
            return;

        Intent settingsIntent;

        try {
            settingsIntent = new Intent();
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.O) {
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("app_package", activity.getPackageName())
                        .putExtra("app_uid", activity.getApplicationInfo().uid);
            } else {
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", activity.getPackageName(), null));
            }
            // An ActivityNotFoundException here, for a device without that settings screen, is
            // caught and logged, so the call fails quietly.
            activity.startActivity(settingsIntent);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reads the app-wide notification switch and passes it on; setPushPermissionGranted decides
     * whether anything is stored or reported.
     */
    public static void checkPushNotificationPermission(Context context) {
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            boolean notificationsEnabled = manager.areNotificationsEnabled();
            PlotlinePush.setPushPermissionGranted(context, notificationsEnabled);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void setPushPermissionGranted(final Context context, final boolean isGranted) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // A missing or empty stored value parses as false, so a first check that finds
                    // notifications disabled reports nothing, while a first check that finds them
                    // enabled stores and reports true.
                    boolean isPreviouslyGranted = Boolean.parseBoolean(PrefsStore.getString(context, "isPushPermissionGranted", ""));
                    // Only a change is persisted and reported, so repeated checks with the same
                    // state make no identify or API calls.
                    if (isPreviouslyGranted != isGranted) {
                        PrefsStore.putString(context, "isPushPermissionGranted", String.valueOf(isGranted));
                        Plotline.identify(new JSONObject().put("isPushPermissionGranted", isGranted));
                        ApiClient.sendPushPermission(isGranted);
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Returns true only when the message parses and its payload carries the isPlotline marker; any
     * parse failure yields false, so the host app can route other messages to its own handling.
     */
    public static boolean isPushPlotline(Map<String, String> remoteMessage) {
        try {
            JSONObject payload = PlotlineUtils.parseRemoteMessage(remoteMessage);
            NotificationPayload notificationPayload = new NotificationPayload(payload);
            return notificationPayload.isPlotline;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    public static void showNotification(Context context, Map<String, String> remoteMessage) {
        try {
            JSONObject payload = PlotlineUtils.parseRemoteMessage(remoteMessage);
            NotificationPayload notificationPayload = new NotificationPayload(payload);

            if (notificationPayload.type.equals("notification")) {
                // "received" is tracked before the logged-out and duplicate checks, so pushes that
                // are then skipped still count as received.
                ApiClient.trackNotificationEvent(context, notificationPayload.notificationId, notificationPayload.campaignId, "received", null, null, null);

                // If the push is suppressed while logged out, skip it in the logged out state.
                if (notificationPayload.suppressWhenLoggedOut) {
                    boolean isLoggedOut = Plotline.getInstance().readDidLogout(context);
                    if (isLoggedOut)
                        return;  // Do not show
                }

                // Skip notifications that were already shown
                List<String> shownIds = PrefsStore.getNotificationIds(context);
                // The ID list spans both normal and amplified deliveries, because
                // showAmplifiedNotification adds to the same list.
                if (!shownIds.isEmpty() && shownIds.contains(notificationPayload.notificationId))
                    return;
                // The ID is stored before the notification is built, so a failure while building
                // still marks it as shown and a redelivery of the same push is skipped.
                PrefsStore.addNotificationId(context, notificationPayload.notificationId);

                // Captured before posting because image loading can delay the actual notify; the
                // recorded time is that of the decision to show.
                long shownAtMs = System.currentTimeMillis();
                PlotlinePush.showPayloadNotification(context, notificationPayload);

                // Record the shown notification for push amplification
                if (PushAmpManager.getInstance().isPushAmpEnabled(context)) {
                    // The table insert runs on the thread pool so database work stays off the
                    // calling thread; the null provider marks a normal delivery, as opposed to
                    // "PUSH_AMP".
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        recordShownNotification(notificationPayload.notificationId, shownAtMs, null);
                    });
                }

            } else if (notificationPayload.type.equals("campaign")) {
                try {
                    // The flow payload arrives as a JSON string and is wrapped in a one-element
                    // array because storeFlows takes an array.
                    String flowDataStr = payload.optString("flowData");
                    // A malformed or missing flowData string throws here and is caught by the
                    // inner handler, so nothing is stored for that message.
                    JSONObject flowJson = new JSONObject(flowDataStr);
                    JSONArray flowArr = new JSONArray();
                    flowArr.put(flowJson);

                    Plotline.getInstance().getFlowStore().storeFlows(flowArr);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void showPayloadNotification(Context context, NotificationPayload payload) {
        buildAndShowNotification(context, payload, false);
    }

    /**
     * isAmplify only decides which "show" event notifyAndTrack sends; building, channel setup and
     * image loading are the same for both paths.
     */
    public static void buildAndShowNotification(Context context, NotificationPayload payload, boolean isAmplify) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int smallIconResId;
        try {
            PlotlineNotificationConfig config = PlotlinePush.getInstance().getNotificationConfig(context);
            // An absent config or an icon ID of 0 falls back to the bundled logo; a missing config
            // is logged as an error but the notification is still shown.
            smallIconResId = config != null && config.iconResId != 0 ? config.iconResId : R.drawable.ic_plotline_logo;
            if (config == null) {
                Log.e(DebugHelper.TAG, "Push Notification Meta Data not set.");
            }
        } catch (Exception e) {
            DebugHelper.log("Error scheduling notification: " + e.toString());
            // Any failure while reading the config, for example a non-numeric stored icon value,
            // abandons the notification before anything is built.
            return;
        }

        try {
            // Color.parseColor throws IllegalArgumentException for an unparseable colour string;
            // the outer catch then prints the trace and nothing is posted.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, payload.channelId)
                    .setContentTitle(payload.title)
                    .setContentText(payload.message)
                    .setSubText(payload.subtitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.summary))
                    .setSmallIcon(smallIconResId)
                    .setColor(Color.parseColor(payload.smallIconColour))
                    .setPriority(PlotlinePush.toNotificationPriority(payload.priority))
                    .setAutoCancel(true)
                    .setOngoing(payload.ongoing);

            // The notification ID is the string hash of notificationId, so a later post with the
            // same ID replaces the visible notification; the same number keys the dismiss alarm
            // and travels as the "postId" extra.
            final int uniqueId = payload.notificationId.hashCode();
            PlotlinePush.setClickIntent(context, notification, payload, uniqueId);

            // Must run before notify so that on Oreo and later the channel named by
            // payload.channelId exists when the notification is posted.
            PlotlinePush.ensureChannel(context, payload);

            // Handle Remote Views
            if (payload.progressData != null) {
                // The renderer calls back with the views it built; a null expanded view takes the
                // else branch, which posts a plain big-text notification with only the large icon
                // and no big picture.
                ExpandedViewRenderer.renderExpandedView(context, uniqueId, payload, (expandedRv, collapsedRv) -> {
                    if (expandedRv != null) {
                        // TIMER and PROGRESS are read from progressData; a value of zero or less
                        // counts as absent in the checks below.
                        long timerTime = PlotlineUtils.getLongField(payload.progressData, "TIMER");
                        long progressTime = PlotlineUtils.getLongField(payload.progressData, "PROGRESS");

                        notification.setContentTitle(payload.title)
                                .setContentText(payload.message)
                                .setSubText(payload.subtitle)
                                .setSmallIcon(smallIconResId)
                                .setColor(Color.parseColor(payload.smallIconColour))
                                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                .setPriority(PlotlinePush.toNotificationPriority(payload.priority))
                                .setAutoCancel(true)
                                .setCustomBigContentView(expandedRv)
                                .setOngoing(payload.ongoing);

                        if (collapsedRv != null) {
                            notification.setCustomContentView(collapsedRv);
                        }

                        long timeoutAfter = payload.timeoutMillis;

                        // A positive TIMER wins and only sets the system timeout; the payload
                        // timeout applies only without a timer, and then an exact alarm is also
                        // scheduled. Example: TIMER 0 and timeoutMillis 60000 give a 60 s timeout
                        // plus an alarm at now + 60000.
                        if (timerTime > 0) {
                            notification.setTimeoutAfter(timerTime);
                        } else if (timeoutAfter > 0) {
                            notification.setTimeoutAfter(timeoutAfter);
                            scheduleNotificationDismiss(context, uniqueId, timeoutAfter);
                        }

                        // Progress
                        if (progressTime > 0) {
                            // Progress rendering is set up before the notification is first posted
                            // by notifyAndTrack below.
                            ExpandedViewRenderer.renderProgressBar(context, expandedRv, collapsedRv, notification, notificationManager, uniqueId, progressTime);
                        }

                        PlotlinePush.getInstance().notifyAndTrack(context, notification, payload, notificationManager, uniqueId, isAmplify);
                    } else {
                        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.summary));

                        PlotlinePush.loadLargeIcon(context, notification, payload, () -> {
                            PlotlinePush.getInstance().notifyAndTrack(context, notification, payload, notificationManager, uniqueId, isAmplify);
                        });
                    }
                });
                // Returning here keeps the standard image path below from running as well, which
                // would post the same notification a second time.
                return;
            }

            // Standard path: large icon first, then big picture, then post; each step continues on
            // both success and failure, so the notification is posted even when neither image
            // loads.
            PlotlinePush.loadLargeIcon(context, notification, payload, () -> {
                PlotlinePush.loadBigPictureAndShow(context, notification, payload, notificationManager, uniqueId, isAmplify);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry for push amplification payloads delivered as JSON rather than as a remote message map;
     * it applies the type and logged-out checks and then two duplicate checks before showing.
     */
    public static void showAmplifiedNotification(Context context, JSONObject payload) {
        if (payload == null) return;
        try {
            NotificationPayload notificationPayload = new NotificationPayload(payload);

            if (!"notification".equals(notificationPayload.type)) {
                return;
            }

            if (notificationPayload.suppressWhenLoggedOut) {
                boolean isLoggedOut = Plotline.getInstance().readDidLogout(context);
                if (isLoggedOut)
                    return;
            }

            // Just to prevent multiple amplify entries
            ShownNotificationDao shownNotificationDao = getShownNotificationDao();
            // When the database is unavailable the table lookup is skipped and only the PrefsStore
            // ID list guards against duplicates.
            if (shownNotificationDao != null) {
                final ShownNotification shownNotificationData = shownNotificationDao.findByNotificationId(notificationPayload.notificationId);
                if (shownNotificationData != null) {
                    return;
                }
            }

            // If a push with the same ID was already shown, do not show this one.
            List<String> shownIds = PrefsStore.getNotificationIds(context);
            // Catches pushes already shown through normal delivery, which record their IDs in this
            // list in showNotification.
            if (shownIds != null && shownIds.contains(notificationPayload.notificationId)) {
                return;
            }

            long amplifyShownMs = System.currentTimeMillis();
            // One timestamp serves both the "received" event and the stored record, so the two
            // agree exactly.
            ApiClient.trackNotificationEvent(context, notificationPayload.notificationId, notificationPayload.campaignId, "received", null, "PUSH_AMP", amplifyShownMs);

            // Image loading inside buildAndShowNotification can finish later, so the record and ID
            // below are written before the notification is actually posted.
            PlotlinePush.buildAndShowNotification(context, notificationPayload, true);

            // Add to storage
            recordShownNotification(notificationPayload.notificationId, amplifyShownMs, "PUSH_AMP");

            // Adding the ID here makes a later normal delivery of the same push stop at
            // showNotification's duplicate check.
            PrefsStore.addNotificationId(context, notificationPayload.notificationId);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Inserts one row per shown notification; provider is null for normal deliveries and
     * "PUSH_AMP" for amplified ones, and nothing is written when the database is unavailable.
     */
    public static void recordShownNotification(String notificationId, long shownAtMs, String provider) {
        try {
            ShownNotificationDao shownNotificationDao = getShownNotificationDao();
            if (shownNotificationDao == null) return;
            ShownNotification notificationData = new ShownNotification();
            notificationData.notificationId = notificationId;
            notificationData.shownAtMs = shownAtMs;
            notificationData.provider = provider;
            shownNotificationDao.insert(notificationData);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns null both when the database is not open and when the lookup throws, so callers need
     * only one null check.
     */
    public static ShownNotificationDao getShownNotificationDao() {
        try {
            if (Plotline.getInstance().getDb() == null) return null;
            return Plotline.getInstance().getDb().getShownNotificationDao();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Schedules a broadcast to ProgressUpdateReceiver carrying "postId" and a "dismiss" message at
     * now + timeoutAfter; reusing uniqueId as request code makes a reschedule for the same
     * notification reuse its PendingIntent and replace the earlier alarm.
     */
    public static void scheduleNotificationDismiss(Context context, int uniqueId, long timeoutAfter) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ProgressUpdateReceiver.class);
        intent.putExtra("postId", uniqueId);
        intent.putExtra("messageType", "dismiss");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long timeInMillis = System.currentTimeMillis() + timeoutAfter;

        // Below Marshmallow no alarm is set, leaving only the timeout set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    /**
     * The data arrives as one JSON string; it is converted to the string map that showNotification
     * expects and then follows the same path as FCM messages.
     */
    public static void showHuaweiNotification(Context context, String dataStr) {
        try {
            Map<String, String> data = PlotlineUtils.parseJsonString(dataStr);
            PlotlinePush.showNotification(context, data);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing PlotlinePushActivity at the top of the task
     * instead of stacking another copy.
     */
    public static void setClickIntent(Context context, NotificationCompat.Builder notification, NotificationPayload payload, int uniqueId) {
        Intent intent = new Intent(context, PlotlinePushActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = buildPayloadBundle(payload, uniqueId);
        intent.putExtra("bundle", bundle);

        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another notification that is still
        // visible.
        int reqCode = PlotlinePush.generateRequestCode();
        PendingIntent contentIntent;
        // Android 12 and later require an explicit mutability flag on PendingIntents, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.setContentIntent(contentIntent);
    }

    /**
     * The bundle carries everything the click handler needs; "customData" is stored as a JSON
     * string for notifyNotificationClicked to parse, and "postId" holds the notification ID used
     * with notify.
     */
    public static Bundle buildPayloadBundle(NotificationPayload payload, int uniqueId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlotline", payload.isPlotline);
        bundle.putString("notificationId", payload.notificationId);
        bundle.putString("campaignId", payload.campaignId);
        bundle.putString("title", payload.title);
        bundle.putString("message", payload.message);
        bundle.putString("subtitle", payload.subtitle);
        bundle.putString("summary", payload.summary);
        bundle.putString("channelId", payload.channelId);
        bundle.putString("channelName", payload.channelName);
        bundle.putString("channelDescription", payload.channelDescription);
        bundle.putString("image", payload.image);
        bundle.putString("iconImage", payload.iconImage);
        bundle.putString("smallIconBackgroundColour", payload.smallIconColour);
        bundle.putString("deepLink", payload.deepLink);
        bundle.putString("androidNotificationPriority", payload.priority);
        bundle.putString("customData", payload.customData.toString());
        bundle.putInt("postId", uniqueId);
        return bundle;
    }

    /**
     * Runs on every show; on API levels below Oreo there are no channels and the method does
     * nothing.
     */
    public static void ensureChannel(Context context, NotificationPayload payload) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(payload.channelId, payload.channelName, importance);
            channel.setDescription(payload.channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Invoked once a loading step has ended, whether the image arrived or failed, so the chain of
     * steps always continues.
     */
    public interface LoadCallback {
        void onLoaded();
    }

    public static void loadLargeIcon(Context context, NotificationCompat.Builder notification, NotificationPayload payload, LoadCallback completion) {
        // An empty iconImage skips Glide and continues at once; a null completion is allowed and
        // simply ends the chain.
        if (!payload.iconImage.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(payload.iconImage)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            notification.setLargeIcon(resource);
                            if (completion != null) {
                                completion.onLoaded();
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (completion != null) {
                                completion.onLoaded();
                            }
                        }
                    });
        } else {
            if (completion != null) {
                completion.onLoaded();
            }
        }
    }

    public static void loadBigPictureAndShow(Context context, NotificationCompat.Builder notification, NotificationPayload payload, NotificationManager notificationManager, int uniqueId, boolean isAmplify) {
        // A loaded picture replaces the big-text style set at build time; on failure the big-text
        // style stays, and an empty image URL posts straight away.
        if (!payload.image.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(payload.image)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            notification.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).setSummaryText(payload.summary));
                            PlotlinePush.showBuiltNotification(PlotlinePush.getInstance(), context, notification, payload, notificationManager, uniqueId, isAmplify);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            PlotlinePush.showBuiltNotification(PlotlinePush.getInstance(), context, notification, payload, notificationManager, uniqueId, isAmplify);
                        }
                    });
        } else {
            PlotlinePush.getInstance().notifyAndTrack(context, notification, payload, notificationManager, uniqueId, isAmplify);
        }
    }

    /**
     * Case-insensitive mapping; null or unknown values fall back to the default priority. Example:
     * "high" gives PRIORITY_HIGH, while "urgent" gives PRIORITY_DEFAULT.
     */
    public static int toNotificationPriority(String value) {
        if (value == null) {
            return NotificationCompat.PRIORITY_DEFAULT;
        }
        String v = value.toUpperCase(Locale.ROOT);
        switch (v) {
            case "MIN":
                return NotificationCompat.PRIORITY_MIN;
            case "LOW":
                return NotificationCompat.PRIORITY_LOW;
            case "HIGH":
                return NotificationCompat.PRIORITY_HIGH;
            case "MAX":
                return NotificationCompat.PRIORITY_MAX;
            case "DEFAULT":
            default:
                return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    public static int generateRequestCode() {
        // Hashes a fresh random UUID string, so the result can be any int, negative values
        // included.
        return UUID.randomUUID().toString().hashCode();
    }

    /**
     * Posts first and then tracks: amplified notifications send "show" with the "PUSH_AMP"
     * provider and the current time, while normal ones go through reportNotificationShown with no
     * provider or time.
     */
    public final void notifyAndTrack(Context context, NotificationCompat.Builder notification, NotificationPayload payload, NotificationManager notificationManager, int uniqueId, boolean isAmplify) {
        notificationManager.notify(uniqueId, notification.build());
        if (isAmplify) {
            ApiClient.trackNotificationEvent(context, payload.notificationId, payload.campaignId, "show", null, "PUSH_AMP", System.currentTimeMillis());
        } else {
            PlotlinePush.getInstance().reportNotificationShown(payload.notificationId, payload.campaignId, context);
        }
    }

    /**
     * Static wrapper that the big-picture callbacks use to reach notifyAndTrack on a given
     * instance.
     */
    public static void showBuiltNotification(PlotlinePush plotlinePush, Context context, NotificationCompat.Builder notification, NotificationPayload payload, NotificationManager notificationManager, int uniqueId, boolean isAmplify) {
        plotlinePush.notifyAndTrack(context, notification, payload, notificationManager, uniqueId, isAmplify);
    }

    public final void reportNotificationShown(String notificationId, String campaignId, Context context) {
        ApiClient.trackNotificationEvent(context, notificationId, campaignId, "show", null, null, null);
    }

    public static void setPlotlinePushPermissionListener(PlotlinePushPermissionListener pushPermissionListener) {
        PlotlinePush.getInstance().pushPermissionListener = pushPermissionListener;
    }

    public static void setPlotlineNotificationMetaData(final Context context, final PlotlineNotificationConfig config) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // The icon ID is saved as a string because getNotificationConfig reads it back
                    // with Integer.parseInt, and the permission check then reports any change in
                    // the notification switch.
                    PrefsStore.putString(context, "notificationSmallIcon", String.valueOf(config.iconResId));
                    PlotlinePush.checkPushNotificationPermission(context);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Returns 0 when nothing is stored or when the stored value does not parse as an integer.
     */
    public static int getPlotlinePushPermissionCount(Context context) {
        int permCount = 0;
        try {
            String permCountStr = PrefsStore.getString(context, "pushPermissionCount", "0");
            permCount = Integer.parseInt(permCountStr);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return permCount;
    }

    public static void setPlotlineNotificationClickListener(PlotlineNotificationListener listener) {
        try {
            PlotlinePush.getInstance().notificationClickListener = listener;
            // Replays every payload queued by sendClickData while no listener was set, in arrival
            // order; the list is cleared only after all have been delivered.
            for (JSONObject pendingPayload : PlotlinePush.getInstance().pendingClickPayloads) {
                listener.onNotificationClickedPayloadReceived(pendingPayload);
            }
            PlotlinePush.getInstance().pendingClickPayloads.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
