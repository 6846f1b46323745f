// Replacement of the shared supply-chain library: a real thread pool that the runner and tests can wait for.
package kd.scm.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPoolServiceFactory {
    private static final Log LOG = LogFactory.getLog(ThreadPoolServiceFactory.class);
    private static final ThreadPoolServiceFactory INSTANCE = new ThreadPoolServiceFactory();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private static int pending;

    public static ThreadPoolServiceFactory create() {
        return INSTANCE;
    }

    public void execute(Runnable task, String name) {
        synchronized (INSTANCE) {
            pending++;
        }
        POOL.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOG.error(name + " task failed", e);
            } finally {
                synchronized (INSTANCE) {
                    pending--;
                    INSTANCE.notifyAll();
                }
            }
        });
    }

    /** Waits until every task submitted so far has finished. */
    public static void awaitAll() throws InterruptedException {
        synchronized (INSTANCE) {
            while (pending > 0) {
                INSTANCE.wait();
            }
        }
    }
}
