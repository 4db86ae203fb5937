package scheduler.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue shared by all workers. TaskQueue.drainTo moves a queue's tasks here with add.
 */
public class GlobalTaskQueue extends ConcurrentLinkedQueue<Task> {
}
