package com.welromex.ee.trans;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A completion service that counts the tasks submitted and not yet taken, so that the thread
 * waiting for child tasks knows when every one of them has been collected.
 *
 * @param <T> the type of the value delivered by each task
 */

public class CountingCompletionService<T> {

    private final CompletionService<T> service;
    private final AtomicInteger uncompleted = new AtomicInteger(0);

    /**
     * Create a completion service that runs its tasks on the given executor
     *
     * @param executor the executor that runs the submitted tasks
     */

    public CountingCompletionService(Executor executor) {
        service = new ExecutorCompletionService<>(executor);
    }

    /**
     * Submit a task. The count goes up before the task is handed to the executor, so the task is
     * counted even if it finishes before this method returns.
     *
     * @param task the task to be run
     * @return the future representing the pending completion of the task
     */

    public Future<T> submit(Callable<T> task) {
        uncompleted.incrementAndGet();
        return service.submit(task);
    }

    /**
     * Wait for the next task to finish, and take it off the count
     *
     * @return the future of the task that finished
     * @throws InterruptedException if interrupted while waiting
     */

    public Future<T> take() throws InterruptedException {
        Future<T> next = service.take();
        uncompleted.decrementAndGet();
        return next;
    }

    /**
     * Ask whether there are submitted tasks that have not yet been taken
     *
     * @return true if at least one submitted task has not yet been taken
     */

    public boolean hasUncompletedTasks() {
        return uncompleted.get() > 0;
    }
}
