/*
 * Runs background work on a lazily created fixed pool of ten threads and posts main-thread work
 * through one Handler; a singleton owns both and is rebuilt after shutdown. Runnables go through
 * Wrapper, which names the thread, reports completion or failure to OnDone and updates the shared
 * InventoryManager. InventoryManager counts pending submissions and busy threads. Main-thread
 * posts go through RunWrap, so an exception is logged instead of propagating on the looper.
 */
package ae.mivovio.staysafe.stayathome.utils.threading;

import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException;
import ae.mivovio.staysafe.stayathome.utils.logcat.Log;
import ae.mivovio.staysafe.stayathome.utils.strings.JStr;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static class for all things threading.
 */
public class JobManager {
	private static final String JOB_MANAGER_TAG = "JobManager";
	private static final int MAX_THREADS_IN_THE_POOL = 10;
	private static JobManager instance;
	private Handler mainThreadHandler = null;
	private ExecutorService executorService;
	/**
	 * This field is static and survives shutdown, so shutdown resets it instead of replacing it.
	 * Magnitude 2 gives a threshold of 20 pending submissions.
	 */
	private static InventoryManager inventoryManager = new InventoryManager()
		.crashOnPressureMagnitude(2);

	private JobManager() {
		init();
	}

	public static boolean isMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private static synchronized JobManager getInstance() {
		if (instance == null) instance = new JobManager();

		return instance;
	}

	/**
	 * The instance is cleared before the old executor shuts down, so later calls build a fresh
	 * pool. Tasks already queued on the old executor still run.
	 */
	static public synchronized void shutdown() {
		JobManager ref = instance;
		instance = null;

		if (ref != null) ref.executorService.shutdown();
		inventoryManager.reset();
	}

	public static Future<?> submit(Runnable runnable, String threadName, OnDone onDone) {
		// Pressure is counted at submit time and cleared whenever any wrapped task starts.
		inventoryManager.request();
		return getPool().submit(new Wrapper(runnable, threadName, onDone, null)
			.setInventoryManager(inventoryManager));
	}

	public static Future<?> submit(Runnable runnable, String threadName, OnDone onDone,
																 Looper onDoneLooper) {
		inventoryManager.request();
		return getPool().submit(new Wrapper(runnable, threadName, onDone, onDoneLooper)
			.setInventoryManager(inventoryManager));
	}

	public static Future<?> submit(Runnable runnable) {
		return submit(runnable, null, null);
	}

	/**
	 * Callables skip Wrapper: they are not counted, get no thread name, and their exceptions stay
	 * inside the returned Future.
	 */
	public static <T> Future<T> submit(Callable<T> callable) {
		return getPool().submit(callable);
	}

	/**
	 * Called on the main thread, the work goes to the pool. On any other thread it runs
	 * synchronously on the caller.
	 */
	public static void submitOffMain(Runnable runnable) {
		if (isMain()) submit(runnable, null, null);
		else runnable.run();
	}

	public static void postMain(Runnable runnable) {
		getInstance().mainThreadHandler.post(new RunWrap(runnable));
	}

	public static void postMain(Runnable runnable, int delay) {
		// A negative delay is clamped to 0.
		getInstance().mainThreadHandler.postDelayed(new RunWrap(runnable), Math.max(0, delay));
	}

	public static void runMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) new RunWrap(runnable).run();
		else JobManager.postMain(runnable);
	}

	public static ExecutorService getPool() {
		return getInstance().executorService;
	}

	private void init() {
		executorService = Executors.newFixedThreadPool(MAX_THREADS_IN_THE_POOL);
		mainThreadHandler = new Handler(Looper.getMainLooper());
	}

	public interface OnDone {
		void onDone(Throwable throwable);
	}

	private static class InventoryManager {
		AtomicInteger availableCount = new AtomicInteger(MAX_THREADS_IN_THE_POOL);
		AtomicInteger pressure = new AtomicInteger(0);
		private float pressureMagnitudeThreshold = 10 * 10;

		public void request() {
			// The log shows the count before this request, but the check below sees the
			// incremented value. With threshold 20, the 21st submission in a row with no task
			// starting is the first to trigger.
			Log.silent(JOB_MANAGER_TAG, "Requesting a thread. Pressure:" + pressure.getAndIncrement());
			if (pressure.get() > pressureMagnitudeThreshold) {
				// Logs all stack traces, waits 2 seconds, then throws from a new thread. The
				// RuntimeException therefore goes to the default uncaught handler, not to the
				// submitter. Each further request over the threshold starts another such thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e(JOB_MANAGER_TAG, "Thread pool exhausted");
						Log.printAllStackTraces(JOB_MANAGER_TAG, "***** TRACES *****");
						Log.brace();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignore) {
						}
						throw new RuntimeException("Thread pool pressure = " + pressure.get());
					}
				}).start();
			}
		}

		public void take() {
			Log.silent(JOB_MANAGER_TAG, "Taking a thread. PoolSize = " + availableCount.decrementAndGet());
			// Any task starting resets pressure to 0, so only a run of submissions with no task
			// starting in between can reach the threshold.
			pressure.set(0);
		}

		public void give() {
			Log.silent(JOB_MANAGER_TAG, "Returning a thread. PoolSize = " + availableCount.incrementAndGet());
		}

		private InventoryManager crashOnPressureMagnitude(float magnitude) {
			pressureMagnitudeThreshold = magnitude * 10;
			return this;
		}

		public void reset() {
			pressure.set(0);
			availableCount.set(10);
		}
	}

	private static class Wrapper implements Runnable {
		private OnDone onDone;
		private Runnable runnable;
		private String name;
		private Looper onDoneLooper;
		private InventoryManager inventoryManager;

		public Wrapper(Runnable runnable, String name, OnDone onDone, Looper onDoneLooper) {
			this.runnable = runnable;
			this.name = name;
			this.onDone = onDone;
			this.onDoneLooper = onDoneLooper;
		}

		Wrapper setInventoryManager(InventoryManager inventoryManager) {
			this.inventoryManager = inventoryManager;
			return this;
		}

		@Override
		public void run() {
			try {
				// take runs before the user code and give runs in finally, so availableCount is
				// lowered only while a task is executing.
				inventoryManager.take();
				// Unnamed tasks run as "Unnamed-Thread". The finally block renames the thread
				// "IdleThread" so a pool thread does not keep a finished task's name.
				Thread.currentThread().setName(JStr.Utils.allValid(name) ? name : "Unnamed-Thread");
				runnable.run();
				runOnDoneListener(null);
			} catch (Throwable e) {
				Log.w(JOB_MANAGER_TAG, "Thrown on pool executor: " + e.toString());
				// A CaughtException can suppress its stack trace through getDoLog; every other
				// throwable is printed.
				if (!(e instanceof CaughtException) || ((CaughtException) e).getDoLog())
					Log.printStackTrace(e);
				// The throwable is not rethrown, so the returned Future completes normally and the
				// error reaches callers only through OnDone.
				runOnDoneListener(e);
			} finally {
				Thread.currentThread().setName("IdleThread");
				onDone = null;
				runnable = null;
				inventoryManager.give();
			}
		}

		private void runOnDoneListener(final Throwable throwable) {
			// The listener is read and nulled first so it fires at most once. If onDone throws
			// during the success call, the catch path finds it null and does not call it again.
			final OnDone finalOnDone = onDone;
			if (finalOnDone == null) return;
			onDone = null;

			boolean hasLooper = onDoneLooper != null;
			// Handler.post returns false when the looper is quitting. In that case, or if creating
			// the Handler throws, the listener runs directly on the pool thread.
			if (hasLooper) {
				try {
					hasLooper = new Handler(onDoneLooper).post(new Runnable() {
						@Override
						public void run() {
							try {
								finalOnDone.onDone(throwable);
							} catch (Exception e) {
								Log.printStackTrace(e);
							}
						}
					});
				} catch (Exception ignore) {
					hasLooper = false;
				}
			}

			if (!hasLooper) finalOnDone.onDone(throwable);
		}
	}

	private static class RunWrap implements Runnable {
		final Runnable runnable;

		RunWrap(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			try {
				runnable.run();
			} catch (Throwable e) {
				Log.printStackTrace(e);
			}
		}
	}
}
