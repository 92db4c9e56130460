/*
 * Creates the shared executors once when the class loads, plus a reference to AsyncTask's pool.
 * The general executor has one thread and an unbounded queue. The info and thumbnail executors
 * each have a 32-slot queue that silently drops tasks when full, and a thread count that scales
 * with CPU count. Threads come from NamedThreadFactory, which makes non-daemon threads named
 * prefix-pool-thread-N. The thumbnail threads run one step below normal priority.
 */
package valnonix.apps.vd.application;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppExecutors {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final BlockingQueue<Runnable> appQueue = new LinkedBlockingQueue<>();
    /**
     * With all threads busy and 32 tasks waiting, DiscardPolicy drops each further task without an
     * error.
     */
    private static final BlockingQueue<Runnable> infoQueue = new LinkedBlockingQueue<>(32);
    private static final BlockingQueue<Runnable> thumbnailQueue = new LinkedBlockingQueue<>(32);

    private static final ThreadFactory appThreadFactory = new NamedThreadFactory("newApp");
    private static final ThreadFactory infoThreadFactory = new NamedThreadFactory("infoResolve");
    private static final ThreadFactory thumbnailThreadFactory =
            new NamedThreadFactory("thumbnail", -1);

    public static final Executor asyncTaskExecutor;
    public static final Executor EXECUTOR;
    public static final Executor infoExecutor;
    public static final Executor thumbnailExecutor;

    static {
        // With 1 CPU both pools get 1 thread. With 2 or 3 CPUs info gets 2 and thumbnails 1, and
        // with 4 or more both get 2.
        int infoThreadsNumber = (CPU_COUNT >= 2 ? 2 : 1);
        int thumbnailThreadsNumber = (CPU_COUNT >= 4 ? 2 : 1);

        asyncTaskExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

        // The queue is unbounded, so AbortPolicy can reject, with RejectedExecutionException, only
        // after a shutdown.
        EXECUTOR = newExecutor(1, appQueue, appThreadFactory, new ThreadPoolExecutor.AbortPolicy());
        infoExecutor = newExecutor(infoThreadsNumber, infoQueue, infoThreadFactory, new ThreadPoolExecutor.DiscardPolicy());
        thumbnailExecutor = newExecutor(thumbnailThreadsNumber, thumbnailQueue, thumbnailThreadFactory, new ThreadPoolExecutor.DiscardPolicy());
    }

    private static Executor newExecutor(int size, BlockingQueue<Runnable> queue, ThreadFactory factory, RejectedExecutionHandler handler) {
        // Core equals max, so the pool never grows past size. allowCoreThreadTimeOut lets even
        // core threads end after 10 idle seconds, and a new task starts one again.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 10L, TimeUnit.SECONDS, queue, factory, handler);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final ThreadGroup group;
        private final AtomicInteger threadCount;
        private final String namePrefix;
        private final int priority;

        public NamedThreadFactory(String namePrefix) {
            this(namePrefix, 0);
        }

        public NamedThreadFactory(String namePrefix, int priority) {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the group
            // of the thread creating the factory.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix + "-pool-thread-";
            // AtomicInteger starting at 1 gives names such as "infoResolve-pool-thread-1", "-2"
            // without duplicates when threads are made concurrently.
            threadCount = new AtomicInteger(1);
            this.priority = priority;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadCount.getAndIncrement(),
                    0);
            // Non-daemon threads do not stop the JVM from exiting only because they are idle. For
            // priority, an offset of 0 gives 5 and the thumbnail offset of -1 gives 4, while any
            // offset below -4 is clamped to MIN_PRIORITY 1.
            t.setDaemon(false);
            // priority is an offset from the normal Java thread priority (5)
            t.setPriority(Math.max(Thread.MIN_PRIORITY, priority + Thread.NORM_PRIORITY));
            return t;
        }
    }
}
