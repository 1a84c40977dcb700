package so.plotline.insights.Helpers;

/** Codes of the analytics events; each is sent only when init lists it in enabledAnalyticsCodes. */
public enum AnalyticsCode {
    /**
     * Matched by name(), so renaming a constant changes which codes init can enable.
     */
    PL_E_ELEMENT_NOT_VISIBLE,
    PL_E_RESOURCE_LOADING_FAILED
}
