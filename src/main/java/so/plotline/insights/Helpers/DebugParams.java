package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;

/** Key/value parameters of a debug or analytics event, in the order given. */
public class DebugParams extends LinkedHashMap<String, String> {

    // Arguments alternate key, value; a null value is kept as null.
    public static DebugParams of(String... keyValues) {
        DebugParams params = new DebugParams();
        // A trailing key without a value is dropped: of("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}
