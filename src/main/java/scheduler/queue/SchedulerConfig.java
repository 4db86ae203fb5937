/*
 * Holds static scheduler settings. timeSource is volatile, so a clock replaced from one thread is
 * seen by all threads; 100000 ns is 0.1 ms.
 */
package scheduler.queue;

/**
 * Settings read by TaskQueue.
 */
public final class SchedulerConfig {

    public interface TimeSource {
        long nanoTime();
    }

    /**
     * The clock that Task.submissionTime is measured in.
     */
    public static volatile TimeSource timeSource = System::nanoTime;

    /**
     * A queue's last scheduled task may be stolen only once it is at least this old.
     */
    public static final long stealDelayNanos = 100000L;
}
