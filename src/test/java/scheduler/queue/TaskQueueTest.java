/*
 * Exercises TaskQueue through polling, draining into a GlobalTaskQueue and stealing from another
 * TaskQueue. The expected order is the newest task first, then the rest oldest first. Tasks are
 * stamped with the current value of now. The steal tests point the static
 * SchedulerConfig.timeSource at now, so time only moves when a test adds to it; the setting stays
 * in place after those tests.
 */
package scheduler.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TaskQueueTest {

    /**
     * The context's value marks a task as blocking (1) or not (0); tryStealTakesOnlyBlockingTasks
     * depends on this.
     */
    private static final Task.Context BLOCKING = () -> 1;
    private static final Task.Context NON_BLOCKING = () -> 0;

    private long now;

    private Task task(Task.Context context) {
        return new Task(now, context);
    }

    @Test
    public void pollServesNewestTaskFirstThenBufferOldestFirst() {
        TaskQueue queue = new TaskQueue();
        Task a = task(NON_BLOCKING), b = task(NON_BLOCKING), c = task(NON_BLOCKING);
        queue.addTask(a, false);
        queue.addTask(b, false);
        queue.addTask(c, false);

        // c, added last, comes out first; then a and b follow in the order they were added.
        assertSame(c, queue.pollTask());
        assertSame(a, queue.pollTask());
        assertSame(b, queue.pollTask());
        assertNull(queue.pollTask());
    }

    @Test
    public void drainToMovesEveryTaskToTheGlobalQueue() {
        TaskQueue queue = new TaskQueue();
        Task a = task(NON_BLOCKING), b = task(BLOCKING), c = task(NON_BLOCKING);
        queue.addTask(a, false);
        queue.addTask(b, false);
        queue.addTask(c, false);
        GlobalTaskQueue global = new GlobalTaskQueue();

        queue.drainTo(global);

        // Draining keeps the poll order (c, a, b), and the blocking task b moves as well.
        assertArrayEquals(new Task[]{c, a, b}, global.toArray());
        assertNull(queue.pollTask());
    }

    @Test
    public void stealsBufferedTasksAtOnceAndTheLastOneOnlyAfterTheStealDelay() {
        SchedulerConfig.timeSource = () -> now;
        TaskQueue victim = new TaskQueue();
        TaskQueue thief = new TaskQueue();
        Task buffered = task(NON_BLOCKING), last = task(NON_BLOCKING);
        victim.addTask(buffered, false);
        victim.addTask(last, false);

        // -1 means a task was taken. The buffered task goes at once, but the last one stays with
        // the victim until stealDelayNanos have passed since its stamp.
        assertEquals(-1, thief.tryStealAndSubmit(victim));
        assertSame(buffered, thief.pollTask());

        // With 10 ns of the delay left, the steal returns those 10 and takes nothing; 10 ns later
        // it takes the last task.
        now += SchedulerConfig.stealDelayNanos - 10;
        assertEquals(10, thief.tryStealAndSubmit(victim));
        assertNull(thief.pollTask());

        now += 10;
        assertEquals(-1, thief.tryStealAndSubmit(victim));
        assertSame(last, thief.pollTask());
        assertNull(victim.pollTask());
    }

    @Test
    public void tryStealTakesOnlyBlockingTasks() {
        SchedulerConfig.timeSource = () -> now;
        TaskQueue victim = new TaskQueue();
        TaskQueue thief = new TaskQueue();
        Task plain = task(NON_BLOCKING), blocking = task(BLOCKING), last = task(NON_BLOCKING);
        victim.addTask(plain, true);
        victim.addTask(blocking, true);
        victim.addTask(last, false);
        now += SchedulerConfig.stealDelayNanos;

        assertEquals(-1, thief.trySteal(victim));
        assertSame(blocking, thief.pollTask());
        // -2 comes once no blocking task is left to take; plain and last stay with the victim,
        // which still serves last first.
        assertEquals(-2, thief.trySteal(victim));
        assertSame(last, victim.pollTask());
        assertSame(plain, victim.pollTask());
    }
}
