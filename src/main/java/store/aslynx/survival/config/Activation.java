package store.aslynx.survival.config;

/** How a feature is triggered. */
public enum Activation {
    /** The effect always applies when the event fires, independent of sneaking. */
    ALWAYS,
    /** The effect applies only while the player sneaks. */
    SNEAK
}
