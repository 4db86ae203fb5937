package scheduler.queue;

import scheduler.core.DebugFlags;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A two-region task queue. Region 1 consists of a single element [lastScheduledTask].
 * Region 2 consists of a 128-element ring [buffer]. Other queues may steal from both regions.
 */
public final class TaskQueue {

    /**
     * This atomic updater is used to update the [lastScheduledTask] field.
     */
    private static final AtomicReferenceFieldUpdater lastScheduledTaskUpdater =
            AtomicReferenceFieldUpdater.newUpdater(TaskQueue.class, Object.class, "lastScheduledTask");

    /**
     * Atomic increments of producerIndex, done after a task is written into its slot.
     */
    private static final AtomicIntegerFieldUpdater producerIndexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "producerIndex");

    /**
     * Owner and stealers advance consumerIndex by compare-and-set, so each index is claimed by
     * exactly one taker.
     */
    private static final AtomicIntegerFieldUpdater consumerIndexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "consumerIndex");

    /**
     * Lets trySteal stop scanning as soon as the victim holds no blocking tasks.
     */
    private static final AtomicIntegerFieldUpdater blockingTasksInBufferUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "blockingTasksInBuffer");

    /**
     * The buffer of this queue, used as a ring buffer of 128 elements:
     *
     * - [producerIndex] represents the end of the ring buffer.
     * - [consumerIndex] represents the start of the ring buffer and may be advanced by
     *   other queues stealing from this one.
     * - The elements wrap around to the start of the buffer: index 0 comes after index 127.
     */
    private final AtomicReferenceArray<Task> buffer = new AtomicReferenceArray<>(128);

    /**
     * The slot for the last scheduled [Task] object.
     */
    private volatile Object lastScheduledTask = null;

    /**
     * The producerIndex of the buffer.
     */
    private volatile int producerIndex = 0;

    /**
     * The consumerIndex of the buffer. Both indices only grow and wrap through int overflow; slots
     * come from masking.
     */
    private volatile int consumerIndex = 0;

    /**
     * The number of blocking [Task]s currently held in the [buffer].
     */
    private volatile int blockingTasksInBuffer = 0;

    /**
     * Tries to steal the [lastScheduledTask] of [victim] once it is old enough.
     * Returns -1 if a task was stolen, -2 if there is nothing to steal, or else the
     * number of nanoseconds to wait before the task may be stolen.
     */
    private final long pollWithDelay(TaskQueue victim, boolean blockingOnly) {
        Task task;
        // The compare-and-set fails if the victim replaced or took its last task meanwhile; the
        // loop then re-reads and re-checks the new task's age.
        do {
            task = (Task) victim.lastScheduledTask;
            if (task == null) {
                return -2L;
            }
            // mode 1 marks a blocking task
            if (blockingOnly && task.context.getMode() != 1) {
                return -2L;
            }
            // Example: with a steal delay of 1000 ns and 400 ns elapsed, 600 is returned. The
            // result is always positive, so it never clashes with -1 or -2.
            long elapsed = SchedulerConfig.timeSource.nanoTime() - task.submissionTime;
            long delay = SchedulerConfig.stealDelayNanos;
            if (elapsed < delay) {
                return delay - elapsed;
            }
        } while (!lastScheduledTaskUpdater.compareAndSet(victim, task, null));
        // Mask 2 forces the stolen task into this queue's last slot.
        addTaskWithDefaults(this, task, false, 2, null);
        return -1L;
    }

    /**
     * Add the [task] into region 2. Returns the task if the buffer is full, else null.
     */
    private final Task addToBuffer(Task task) {
        if (task.context.getMode() == 1) {
            blockingTasksInBufferUpdater.incrementAndGet(this);
        }
        // At most 127 tasks are held. The caller must place a returned task elsewhere.
        if (size() == 127) {
            return task;
        }
        // Masking with 0x7f maps the index into 0..127, e.g. producerIndex 130 uses slot 2. Since
        // 128 divides 2^32, this stays correct after the int wraps.
        int nextIndex = producerIndex & 0x7f;
        // wait until a concurrent stealer has cleared the slot
        while (buffer.get(nextIndex) != null) {
            Thread.yield();
        }
        // The slot is written before producerIndex grows, so a taker that sees the new index also
        // finds the task.
        buffer.lazySet(nextIndex, task);
        producerIndexUpdater.incrementAndGet(this);
        return null;
    }

    /**
     * Calls [addTask]; when bit 2 of [mask] is set, [bypassLastSlot] is taken as false.
     */
    public static Task addTaskWithDefaults(TaskQueue queue, Task task, boolean bypassLastSlot, int mask, Object unused) {
        // The last argument is ignored.
        return queue.addTask(task, (mask & 2) != 0 ? false : bypassLastSlot);
    }

    /**
     * Decrements the blocking counter when a blocking [task] leaves the buffer.
     */
    private final void decrementBlocking(Task task) {
        if (task != null) {
            if (task.context.getMode() == 1) {
                int remaining = blockingTasksInBufferUpdater.decrementAndGet(this);
                if (DebugFlags.assertionsEnabled() && !(remaining >= 0)) {
                    throw new AssertionError();
                }
            }
        }
    }

    /**
     * Moves one task from the buffer to [globalQueue]. Returns false if the buffer was empty.
     */
    private final boolean drainOne(GlobalTaskQueue globalQueue) {
        Task task = takeFromBuffer();
        if (task == null) {
            return false;
        }
        globalQueue.add(task);
        return true;
    }

    /**
     * Takes a [Task] from the buffer, or returns null if there are no (visible) tasks in the buffer.
     */
    private final Task takeFromBuffer() {
        while (true) {
            int head = this.consumerIndex;
            // bail if the queue is empty
            if (head - producerIndex == 0) {
                return null;
            }
            int targetIndex = head & 0x7f;
            // Losing the race means another taker got this index; retry with the fresh head.
            if (consumerIndexUpdater.compareAndSet(this, head, head + 1)) {
                // Clearing the slot releases addToBuffer's spin on it. A null here means trySteal
                // already took that task by slot, so the index is skipped.
                Task target = buffer.getAndSet(targetIndex, null);
                if (target == null) {
                    continue;
                }
                decrementBlocking(target);
                return target;
            }
        }
    }

    /**
     * Returns the current number of [Task]s in the buffer.
     */
    public final int size() {
        // Two separate volatile reads, so under concurrent stealing this is only a snapshot.
        return producerIndex - consumerIndex;
    }

    /**
     * Tries to steal one blocking [Task] from [victim], first from its buffer, then from its
     * [lastScheduledTask] slot. This queue must be empty.
     *
     * @return -1 if a task was stolen, -2 if there is nothing to steal, or else the
     *         number of nanoseconds to wait before retrying
     */
    public final long trySteal(TaskQueue victim) {
        if (DebugFlags.assertionsEnabled() && !(size() == 0)) {
            throw new AssertionError();
        }
        // Stealing by slot leaves consumerIndex unchanged; takeFromBuffer later skips the emptied
        // slot.
        int indexToSteal = victim.consumerIndex;
        int endIndex = victim.producerIndex;
        AtomicReferenceArray<Task> victimBuffer = victim.buffer;
        for (; indexToSteal != endIndex; indexToSteal++) {
            int actualIndex = indexToSteal & 0x7f;
            // no blocking work left in the victim's buffer
            if (victim.blockingTasksInBuffer == 0) {
                break;
            }
            Task task = victimBuffer.get(actualIndex);
            // The slot compare-and-set ensures only one party removes this task.
            if (task != null && task.context.getMode() == 1 && victimBuffer.compareAndSet(actualIndex, task, null)) {
                blockingTasksInBufferUpdater.decrementAndGet(victim);
                addTaskWithDefaults(this, task, false, 2, null);
                return -1L;
            }
        }
        // Nothing blocking was taken from the buffer, so try the victim's last slot, blocking
        // tasks only.
        return pollWithDelay(victim, true);
    }

    /**
     * Add a [task] to this queue. If [bypassLastSlot] is true, the task goes straight into
     * the buffer; otherwise it replaces [lastScheduledTask] and the previous one moves to the buffer.
     * Returns the task that did not fit into the full buffer, else null.
     */
    public final Task addTask(Task task, boolean bypassLastSlot) {
        if (bypassLastSlot) {
            return addToBuffer(task);
        }
        // The newest task always takes the last slot, and the one it displaces moves to the
        // buffer.
        Task previous = (Task) lastScheduledTaskUpdater.getAndSet(this, task);
        if (previous == null) {
            return null;
        }
        // On a full buffer the caller gets back the displaced task, not the new one.
        return addToBuffer(previous);
    }

    /**
     * Moves all tasks of this queue to [globalQueue].
     */
    public final void drainTo(GlobalTaskQueue globalQueue) {
        // The last slot is moved first, then the buffer from oldest to newest.
        Task last = (Task) lastScheduledTaskUpdater.getAndSet(this, null);
        if (last != null) {
            globalQueue.add(last);
        }
        while (drainOne(globalQueue)) {}
    }

    /**
     * Counts the number of tasks in the queue.
     */
    public final int sizeWithLastTask() {
        // Not atomic with size(); the count is approximate under concurrency.
        return lastScheduledTask != null ? size() + 1 : size();
    }

    /**
     * Steals one task from [victim], first from its buffer, then from its
     * [lastScheduledTask] slot. This queue must be empty.
     *
     * @return -1 if a task was stolen, -2 if there is nothing to steal, or else the
     *         number of nanoseconds to wait before retrying
     */
    public final long tryStealAndSubmit(TaskQueue victim) {
        if (DebugFlags.assertionsEnabled() && !(size() == 0)) {
            throw new AssertionError();
        }
        // Takes the victim's oldest buffered task.
        Task task = victim.takeFromBuffer();
        if (task != null) {
            // This queue is empty, so its buffer cannot be full and nothing can be rejected.
            Task rejected = addTaskWithDefaults(this, task, false, 2, null);
            if (DebugFlags.assertionsEnabled() && !(rejected == null)) {
                throw new AssertionError();
            }
            return -1L;
        }
        return pollWithDelay(victim, false);
    }

    /**
     * Retrieves and removes the [lastScheduledTask], or else the first available task from the buffer.
     */
    public final Task pollTask() {
        // The newest task is served first, then buffered tasks oldest first.
        Task task = (Task) lastScheduledTaskUpdater.getAndSet(this, null);
        return task == null ? takeFromBuffer() : task;
    }
}
