/*
 * Holds runnables in a queue until resolve is called, then runs them on the main thread in
 * submission order. After resolution, each new runnable runs on the main thread right away or at
 * the next post. Every runMain and resolve call schedules a drain through JobManager.runMain,
 * which runs inline on the main thread and posts otherwise. A drain before resolution does
 * nothing.
 */
package ae.mivovio.staysafe.stayathome.utils.threading;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleMainPromise {
    public static final String LOG_TAG = "SimpleMainPromise";

    protected ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    protected AtomicBoolean isResolved = new AtomicBoolean(false);
    
    public void runMain(Runnable runnable) {
        if (runnable != null) {
            queue.add(runnable);
            callOnResolved();
        }
    }

    protected SimpleMainPromise callOnResolved() {
        JobManager.runMain(new Runnable() {
            @Override
            public void run() {
                if (isResolved.get()) {
                    Runnable nextRunnable;
                    while ((nextRunnable = queue.poll()) != null) {
                        nextRunnable.run();
                    }
                }
            }
        });
        return this;
    }

    public boolean isResolved() {
        return this.isResolved.get();
    }

    public boolean resolve() {
        // compareAndSet makes only the first resolve return true. Later calls still trigger a
        // drain.
        boolean result = this.isResolved.compareAndSet(false, true);
        callOnResolved();
        return result;
    }

    public void clear() {
        queue.clear();
    }
}
