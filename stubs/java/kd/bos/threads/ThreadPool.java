// Stand-in for the host platform's thread pool: work runs on a java.util.concurrent pool with the
// handed-in request context set on the worker thread.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService pool;

    ThreadPool(ExecutorService pool) {
        this.pool = pool;
    }

    public void execute(Runnable task, RequestContext context) {
        pool.execute(() -> {
            if (context != null) {
                RequestContext.copyAndSet(context);
            }
            task.run();
        });
    }
}
