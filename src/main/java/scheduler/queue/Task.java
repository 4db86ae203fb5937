/*
 * Pairs a task's submission time with its context. Both fields are final and set only by the
 * constructor, which does not check context for null.
 */
package scheduler.queue;

/**
 * A unit of work held by TaskQueue: the time it was submitted and the context that tells whether
 * it blocks.
 */
public class Task {

    /**
     * getMode returns 1 for blocking work; any other mode is non-blocking.
     */
    public interface Context {
        int getMode();
    }

    /**
     * In SchedulerConfig.timeSource nanoseconds; TaskQueue lets other queues steal the task only
     * once it is older than SchedulerConfig.stealDelayNanos.
     */
    public final long submissionTime;
    public final Context context;

    public Task(long submissionTime, Context context) {
        this.submissionTime = submissionTime;
        this.context = context;
    }
}
