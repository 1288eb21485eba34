/*
 * Gives static access to background executors, each built on first use by double-checked locking
 * over a volatile field, so no setup call is needed and racing first callers build it only once.
 * execute wraps work in recycled PooledTask objects so the shared pool's priority queue can order
 * them. submit leaves the wrapping to the pool, which uses PriorityFutureTask. Serial, scheduled
 * and per-tag single-thread executors cover ordered or delayed work.
 */
package com.ralrerix.android.keyboard;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.ralrerix.android.task.pool.BoundedPriorityQueue;
import com.ralrerix.android.task.pool.Prioritized;
import com.ralrerix.android.task.pool.PriorityThreadPoolExecutor;
import com.ralrerix.android.task.rejection.QueueingRejectionHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutor {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Twice the CPU count, clamped to 4..16: 2 CPUs give 4 and 8 CPUs give 16. The pool may grow
     * to double this.
     */
    final static int corePoolSize = Math.max(4, Math.min(cpuCount * 2, 16));
    private static final int maxPoolSize = corePoolSize * 2;
    /**
     * At least 2 threads, otherwise half the CPUs: 2 CPUs give 2, and 8 CPUs give 4.
     */
    private static final int scheduledPoolSize = Math.max(2, cpuCount / 2);

    private static volatile ExecutorService serialExecutor;

    private static volatile ThreadPoolExecutor threadPool;
    private static final Object serialLock = new Object();
    private static final Object scheduleLock = new Object();
    private static volatile ScheduledExecutorService scheduler;

    /**
     * Entries are never removed, so each tag keeps its executor for the life of the process.
     */
    private static ConcurrentHashMap<String, ExecutorService> tagExecutors = new ConcurrentHashMap<>();
    private static final Object tagLock = new Object();


    public static void execute(Runnable r) {
        if (r != null) {
            getThreadPool().execute(PooledTask.obtain(r));
        }
    }

    public static void executeSerial(Runnable r) {
        if (r != null) {
            getSerialExecutor().execute(r);
        }
    }

    /**
     * Looper.myLooper() is null on a thread without a looper, which also differs from the main
     * looper. So every non-main thread runs r inline, and only the main thread hands it to the
     * pool.
     */
    public static void runNowOrExecute(Runnable r) {
        if (r != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                r.run();
            } else {
                execute(r);
            }
        }
    }

    /**
     * r is not wrapped in PooledTask here. The pool's newTaskFor wraps it in a PriorityFutureTask,
     * so the returned Future can cancel or await it. A null r returns null.
     */
    public static Future<?> submit(Runnable r) {
        if (r != null) {
            return getThreadPool().submit(r);
        } else {
            return null;
        }
    }

    private static ExecutorService getSerialExecutor() {
        if (serialExecutor == null) {
            synchronized (serialLock) {
                if (serialExecutor == null) {
                    serialExecutor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor;
    }

    public static ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
        if (r != null) {
            return getScheduler().schedule(r, delay, unit);
        } else {
            return null;
        }
    }

    private static ThreadPoolExecutor getThreadPool() {
        if (threadPool == null) {
            synchronized (TaskExecutor.class) {
                if (threadPool == null) {
                    threadPool = createThreadPool();
                }
            }
        }
        return threadPool;
    }

    private static ScheduledExecutorService getScheduler() {
        if (scheduler == null) {
            synchronized (scheduleLock) {
                if (scheduler == null) {
                    scheduler = Executors.newScheduledThreadPool(scheduledPoolSize);
                }
            }
        }
        return scheduler;
    }

    /**
     * The same tag always returns the same single-thread executor, so tasks sharing a tag run one
     * at a time in submission order. The second lookup under tagLock stops two racing callers from
     * creating two executors for one tag.
     */
    public static ExecutorService getTaggedExecutor(String tag) {
        if (TextUtils.isEmpty(tag)) {
            throw new RuntimeException("tag string must not be empty.");
        }
        ExecutorService tagExecutor = tagExecutors.get(tag);
        if (tagExecutor == null) {
            synchronized (tagLock) {
                tagExecutor = tagExecutors.get(tag);
                if (tagExecutor == null) {
                    tagExecutor = Executors.newSingleThreadExecutor();
                    tagExecutors.put(tag, tagExecutor);
                }
            }
        }
        return tagExecutor;
    }

    /**
     * Reused through a shared free list so that execute does not allocate a wrapper per call.
     */
    private static class PooledTask implements Runnable, Prioritized {
        private static ConcurrentLinkedQueue<PooledTask> pool = new ConcurrentLinkedQueue<>();

        private Runnable task;
        private Priority priority;

        private PooledTask(Runnable nonPooledTask) {
            this.task = nonPooledTask;
        }

        static PooledTask obtain(Runnable nonPooledTask) {
            return obtain(nonPooledTask, Priority.NORMAL);
        }

        /**
         * Reuses a wrapper from the free list when one is available and otherwise allocates. Both
         * fields are overwritten, so nothing is left over from the previous use.
         */
        static PooledTask obtain(Runnable nonPooledTask, Priority priority) {
            PooledTask pooledTask = pool.poll();
            if (pooledTask == null) {
                pooledTask = new PooledTask(nonPooledTask);
            } else {
                pooledTask.task = nonPooledTask;
            }

            pooledTask.priority = priority;
            return pooledTask;
        }

        @Override
        public void run() {
            // The wrapper is recycled only after the task returns, so it is not handed out again
            // while its work is still running.
            task.run();
            recycle();
        }

        private void recycle() {
            task = null;
            pool.add(this);
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        public int compareTo(Prioritized another) {
            // In enum order HIGH is smallest, so the priority queue, which takes its least element
            // first, yields HIGH before NORMAL before LOW.
            return getPriority().compareTo(another.getPriority());
        }
    }

    public static boolean useFixedPool = false;
    private static volatile Executor fixedPool;
    private static final Object fixedLock = new Object();

    /**
     * While useFixedPool is false, this returns the platform AsyncTask pool. Once it is true, a
     * fixed pool of maxPoolSize threads (32 on 8 CPUs) is built once and returned.
     */
    public static Executor getExecutor() {
        if (!useFixedPool) return AsyncTask.THREAD_POOL_EXECUTOR;

        if (fixedPool == null) {
            synchronized (fixedLock) {
                if (fixedPool == null) {
                    fixedPool = Executors.newFixedThreadPool(maxPoolSize);
                }
            }
        }
        return fixedPool;
    }

    private static ThreadPoolExecutor createThreadPool() {
        int keepAliveSecs = 30;

        // With threshold 0, offer always fails. So once the core threads exist, each new task
        // starts an extra thread until maxPoolSize is reached. Only then is the task rejected, and
        // the handler force-queues it. With 8 CPUs, tasks beyond 16 workers start threads up to
        // 32, and the next task waits in the queue. Threads above the core size are reclaimed
        // after 30 idle seconds.
        BoundedPriorityQueue<Runnable> queue = new BoundedPriorityQueue<>(0);
        ThreadPoolExecutor executor = new PriorityThreadPoolExecutor(
                corePoolSize, maxPoolSize, keepAliveSecs, TimeUnit.SECONDS,
                queue, new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // All pool threads share one counter, so their names are numbered from 1 in
                // creation order.
                return new Thread(r, "MSTR Thread Pool #" + threadCounter.getAndIncrement());
            }
        }, new QueueingRejectionHandler(queue));

        return executor;
    }

    public enum Priority {
        HIGH, NORMAL, LOW
    }
}
