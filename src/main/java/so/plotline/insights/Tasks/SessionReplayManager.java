package so.plotline.insights.Tasks;

import java.util.List;
import java.util.Set;

import so.plotline.insights.SessionReplay.MaskedViewType;

/**
 * Records the session as masked screenshots of the resumed activity (init's sessionRecording).
 */
public class SessionReplayManager {

    public static SessionReplayManager instance;
    public Config config;

    public static class Config {
        public boolean enabled;
        public String sessionId;
        public long maxSessionDuration = 1800;
        public int screenshotInterval = 1000;
        public boolean wifiOnly = true;
        public Set<MaskedViewType> maskedViews;
        public List<String> excludedPages;
    }

    public static synchronized SessionReplayManager getInstance() {
        if (instance == null) {
            instance = new SessionReplayManager();
        }
        return instance;
    }

    public void start(Config config) {
        this.config = config;
        // TODO(replay): capture masked frames every screenshotInterval ms, skip excludedPages,
        // upload them with the session id (Wi-Fi only when wifiOnly), stop after maxSessionDuration.
    }
}
