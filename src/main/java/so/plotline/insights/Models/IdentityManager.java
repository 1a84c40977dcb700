package so.plotline.insights.Models;

import android.content.Context;

import java.util.UUID;

import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Plotline;

/**
 * The user id and the device id. An anonymous user (empty user id) is identified by the device
 * id, which is kept in prefs ("deviceId") and generated once when none is stored.
 */
public class IdentityManager {
    public String userId = "";
    public String deviceId = "";

    /**
     * Runs init first when a context is given, so the fallback below uses the stored device id.
     */
    public void setUserId(Context ctx, String userId) {
        if (ctx != null) {
            init(ctx);
        }
        // Null or empty falls back to the device id. With no context and no earlier init, the
        // device id is still "", so userId becomes "".
        this.userId = userId == null || userId.isEmpty() ? deviceId : userId;
        PrefsStore.putString(ctx, "userId", this.userId);
    }

    public String getUserId() {
        return userId;
    }

    /** Reads the stored device id (creating one if needed) and, with no user set, the stored user id. */
    public void init(Context ctx) {
        deviceId = PrefsStore.getString(ctx, "deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            PrefsStore.putString(ctx, "deviceId", deviceId);
        }
        // A user id already set in memory wins over the stored one.
        if (userId == null || userId.isEmpty()) {
            userId = PrefsStore.getString(ctx, "userId", "");
        }
    }

    /**
     * The device id is kept, while the stored push token is cleared along with the user.
     */
    public void clearUser(Context ctx) {
        userId = "";
        PrefsStore.putString(ctx, "userId", "");
        PrefsStore.putString(ctx, "fcmToken", "");
    }

    public void saveFcmToken(String token) {
        PrefsStore.putString(Plotline.getInstance().getActivityContext(), "fcmToken", token);
    }
}
