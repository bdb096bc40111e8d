package ae.mivovio.staysafe.stayathome.utils.timer

import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Like [Timer], but with functions designed to use with Kotlin lambdas
 */
class SafeTimer : Timer {

    /**
     * Constructors
     */
    constructor() : super()
    constructor(name : String) : super(name)

    /**
     * This timer valid?
     */
    fun isValid() : Boolean {
        // This reflects only stop(); calling cancel() directly leaves it true.
        return !shuttingDown.get()
    }

    /**
     * Schedules the functional block for scheduled execution via this timer.
     * This timer remembers tasks created for this and can cancel it with this class's methods.
     */
    fun schedule(f : () -> Unit, delay: Long) {
        // The lambda is wrapped in a new TimerTask and passed to the overridden schedule, so it is
        // tracked and cancelTasks can cancel it.
        schedule(object: TimerTask() {
            override fun run() {
                f()
            }
        }, delay)
    }

    /**
     * Schedules the functional block for scheduled execution via this timer.
     * This timer remembers tasks created for this and can cancel it with this class's methods.
     */
    fun schedule(f : () -> Unit, delay: Long, period: Long) {
        schedule(object: TimerTask() {
            override fun run() {
                f()
            }
        }, delay, period)
    }

    override fun schedule(task: TimerTask, delay: Long) {
        // super is called first, so a task the Timer rejects (for example after cancel or with a
        // negative delay) throws before it is recorded.
        super.schedule(task, delay)
        // Weak references let finished or cancelled tasks be collected; cleared entries are
        // skipped by the null check in cancelTasks.
        timerTasks.add(WeakReference(task))
    }

    override fun schedule(task: TimerTask, time: Date) {
        super.schedule(task, time)
        timerTasks.add(WeakReference(task))
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        super.schedule(task, delay, period)
        timerTasks.add(WeakReference(task))
    }

    override fun schedule(task: TimerTask, firstTime: Date, period: Long) {
        super.schedule(task, firstTime, period)
        timerTasks.add(WeakReference(task))
    }

    override fun scheduleAtFixedRate(task: TimerTask, delay: Long, period: Long) {
        super.scheduleAtFixedRate(task, delay, period)
        timerTasks.add(WeakReference(task))
    }

    override fun scheduleAtFixedRate(task: TimerTask, firstTime: Date, period: Long) {
        super.scheduleAtFixedRate(task, firstTime, period)
        timerTasks.add(WeakReference(task))
    }

    /**
     * Cancel all tasks together
     */
    fun cancelTasks() {
        timerTasks.processAll {
            it.get()?.cancel()
        }
    }

    /**
     * Stop this timer only once
     */
    fun stop() : SafeTimer? {
        // compareAndSet lets exactly one caller stop the timer; every later call returns null.
        return if (shuttingDown.compareAndSet(false,true)) {
            try {
                // Exceptions from cancel or purge are ignored, so the first stop call still
                // returns this.
                this.cancel()
                this.purge()
            } catch (e : Exception) {
            }
            this
        } else {
            null
        }
    }

    private val shuttingDown = AtomicBoolean(false)

    private val timerTasks = ConcurrentLinkedQueue<WeakReference<TimerTask>>()
}
