package so.plotline.insights.Database;

/**
 * A cached response body with the time it was stored and how long it stays valid, both in ms.
 */
public class CachedResponse {
    public final String body;
    /**
     * Boxed, so either may be null. For example, timestamp 1000 with maxAge 60000 means valid up
     * to 61000.
     */
    public final Long timestamp;
    public final Long maxAge;

    public CachedResponse(String body, Long timestamp, Long maxAge) {
        this.body = body;
        this.timestamp = timestamp;
        this.maxAge = maxAge;
    }
}
