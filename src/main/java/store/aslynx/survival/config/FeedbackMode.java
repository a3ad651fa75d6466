package store.aslynx.survival.config;

/** Where feature feedback messages are delivered. */
public enum FeedbackMode {
    /**
     * Keep first: an unknown settings.feedback value falls back to the first constant.
     */
    ACTIONBAR,
    CHAT,
    NONE
}
