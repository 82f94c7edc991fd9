package org.restlet.engine.netty;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the executors that run the calls.
 */
final class CallExecutors {

    private CallExecutors() {
    }

    /**
     * Creates a call executor.
     *
     * @param namePrefix
     *            The prefix of the thread names.
     * @param virtual
     *            True for one virtual thread per task, false for a bounded pool of platform threads.
     * @param minThreads
     *            The number of platform threads kept when idle, at most maxThreads.
     * @param maxThreads
     *            The maximum number of platform threads.
     * @param idleTimeoutMs
     *            How long a platform thread above the minimum waits for work before ending.
     * @param priority
     *            The priority of the platform threads.
     * @return The executor. The platform pool has no queue, so execute() throws
     *         RejectedExecutionException when all its threads are busy.
     */
    static ExecutorService create(String namePrefix, boolean virtual, int minThreads, int maxThreads,
            int idleTimeoutMs, int priority) {
        if (virtual) {
            return Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(namePrefix + "-", 1).factory());
        }
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, namePrefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
        return new ThreadPoolExecutor(Math.min(minThreads, maxThreads), maxThreads, idleTimeoutMs, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(), factory);
    }
}
