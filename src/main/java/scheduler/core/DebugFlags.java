/*
 * Reads the assertion status once, when the class loads, so later calls return it cheaply.
 */
package scheduler.core;

/**
 * Internal assertions run only when the JVM enables assertions for this package (-ea).
 */
public final class DebugFlags {

    private static final boolean ASSERTIONS_ENABLED = DebugFlags.class.desiredAssertionStatus();

    public static boolean assertionsEnabled() {
        return ASSERTIONS_ENABLED;
    }
}
