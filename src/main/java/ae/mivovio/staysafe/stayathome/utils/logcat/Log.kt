/*
 * Keeps a file log beside the Android system log: each call mirrors the message to the system log,
 * or to a substitute that drops it or raises verbose and debug to info, and records it in a
 * timestamped file under the app's Logs directory. Calls become Command objects on a blocking
 * deque drained by one worker thread, which the singleton starts when it is created. The worker
 * waits until setContext opens readyLatch, prunes old files, opens a file named after the current
 * second, and then handles writes, rotations, harvests and flushes in queue order. A write
 * schedules one flush 200 ms later, and a flush that finds the file over 1 MiB asks for a new
 * file. A harvest closes the file, keeps the newest files totalling under 5 MiB, deletes the rest,
 * reopens and resolves the caller's future. After brace(), calls write to the file directly on the
 * calling thread instead of queueing.
 */
package ae.mivovio.staysafe.stayathome.utils.logcat

import ae.mivovio.staysafe.stayathome.model.debug.DebugPrivileges
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer

import android.content.Context
import android.os.Build

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("unused")
class Log {

    companion object {
        /**
         * Cap on the combined size of kept files, 5 MiB; getLastFilesInternal keeps newest files
         * only while their running total stays below it.
         */
        private  const val MAX_STORAGE_OVERALL_SIZE = 5 * 1024 * 1024
        /**
         * Rotation threshold of 1 MiB, checked only when a Flush command runs, so a file can grow
         * past it between flushes.
         */
        private  const val MAX_FILE_SIZE = 1024 * 1024
        /**
         * Only queued messages are cut to this many characters; brace-mode writes and the
         * system-log copy keep the full text.
         */
        private  const val MAX_LOG_MESSAGE_SIZE = 2048
        private var braceMode = false

        /**
         * Sentinel path for a CurrFile that openFile never filled in; isValid and
         * getLastFilesInternal compare against it.
         */
        private val dummyFile = File("")

        /**
         * Target of the mirrored copy only; swapping it never changes what reaches the file log.
         */
        private var sysLog: SysLog = AndroidLog()

        /**
         * Reads true for ForceInfoLog too, since it extends AndroidLog; setting true installs a
         * plain AndroidLog, undoing any forceInfo.
         */
        var outputToSystemLog: Boolean
            get() = sysLog is AndroidLog
            set(value) {
                sysLog = if (value) AndroidLog() else DummyLog()
            }

        private var _instance: Log? = null

        /**
         * Building the instance starts the worker thread, so the first logging call anywhere also
         * starts it.
         */
        @Synchronized
        fun getInstance(): Log {
            if (_instance == null) {
                _instance = Log()
            }

            return _instance!!
        }

        /**
         * The file log needs this call: until it runs, the worker blocks on readyLatch and queued
         * commands accumulate. Only the application context is kept, weakly; if it is collected
         * before the worker reads it, the worker returns without opening a file.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun setContext(context: Context) {
            val instance = getInstance()
            instance.contextRef = WeakReference(context.applicationContext)

            // BLU devices get verbose and debug output at info level
            if (StrUtils.isIn(Build.BRAND, "BLU")) {
                forceInfo()
            }

            // Signal that the log is ready to start
            instance.readyLatch.countDown()
        }

        /**
         * Logs each live thread's name and id at verbose level, then its frames through
         * printStackTraceSilent, which in release builds reach only the file.
         */
        @JvmStatic
        fun printAllStackTraces(logTag: String, label: String) {
            val items =  Thread.getAllStackTraces()
            for (entry in items)
            {
                val thread = entry.key
                val stackTrace = entry.value
                this.v(logTag, "name: " + thread.name + " id ${thread.id}")
                this.printStackTraceSilent(logTag, label, stackTrace)
            }
        }

        @JvmStatic
        fun printStackTrace(logTag: String, label: String) {
            val thread = Thread.currentThread()
            val stackTrace = thread.stackTrace
            this.printStackTrace(logTag, label, stackTrace)
        }

        /**
         * Puts each frame on its own line under the label, e.g. label "boot" and two frames give
         * "boot\nA\nB\n", logged at verbose level.
         */
        @JvmStatic
        fun printStackTrace(logTag: String, label: String, stackTrace: Array<StackTraceElement>) {
            val sb = StringBuilder()

            for (element in stackTrace) {
                sb.append(element.toString())
                sb.append("\n")
            }

            Log.v(logTag, "$label\n$sb")
        }

        fun printStackTraceSilent(logTag: String, label: String, stackTrace: Array<StackTraceElement>) {
            val sb = StringBuilder()
            for (element in stackTrace) {
                sb.append(element.toString())
                sb.append("\n")
            }

            Log.silent(logTag, "$label\n$sb")
        }

        /**
         * Reports the throwable three ways: standard error, a one-line warning with toString and
         * message, and the full trace rendered through a StringWriter as a second warning.
         */
        @JvmStatic
        fun printStackTrace(throwable: Throwable) {
            throwable.printStackTrace()

            w(
                "STACKTRACE",
                "Exception: " + throwable.toString() + " Throwable description " + throwable.message
            )

            val sw = StringWriter()
            val pw = PrintWriter(sw)
            throwable.printStackTrace(pw)
            val stackTrace = sw.toString()
            w("STACKTRACE", stackTrace)
        }

        @JvmStatic
        fun brace() {
            braceMode = true
        }

        /**
         * Debug builds go through v to the system log and file; other builds skip the system log
         * and only queue a verbose record.
         */
        @JvmStatic
        fun silent(log_tag: String, message: String) {
            // Release version is silent
            if (BuildDetails.isDebugVersion()) {
                v(log_tag, message)
            } else {
                getInstance().queue("V", log_tag, message)
            }
        }

        // Logs only when verbose debugging is enabled for the tag
        @JvmStatic
        fun ifDbg(log_tag: String, message: String) {
            if (DebugPrivileges.isVerbose(log_tag))
                v(log_tag, message)
        }

        /**
         * Every level method follows this order: mirror to sysLog first, then write synchronously
         * in brace mode or hand the record to the worker's queue.
         */
        @JvmStatic
        fun v(log_tag: String, message: String) {
            sysLog.v(log_tag, message)

            if (braceMode) {
                getInstance().writeToFile(Command("V", log_tag, message))
            } else {
                getInstance().queue("V", log_tag, message)
            }
        }

        @JvmStatic
        fun d(log_tag: String, message: String) {
            sysLog.d(log_tag, message)

            if (braceMode) {
                getInstance().writeToFile(Command("D", log_tag, message))
            } else {
                getInstance().queue("D", log_tag, message)
            }
        }

        @JvmStatic
        fun i(log_tag: String, message: String) {
            sysLog.i(log_tag, message)

            if (braceMode) {
                getInstance().writeToFile(Command("I", log_tag, message))
            } else {
                getInstance().queue("I", log_tag, message)
            }
        }

        @JvmStatic
        fun w(log_tag: String, message: String) {
            sysLog.w(log_tag, message)

            if (braceMode) {
                getInstance().writeToFile(Command("W", log_tag, message))
            } else {
                getInstance().queue("W", log_tag, message)
            }
        }

        @JvmStatic
        fun e(log_tag: String, message: String) {
            sysLog.e(log_tag, message)

            if (braceMode) {
                getInstance().writeToFile(Command("E", log_tag, message))
            } else {
                getInstance().queue("E", log_tag, message)
            }
        }

        @JvmStatic
        fun wtf(log_tag: String, message: String) {
            sysLog.wtf(log_tag, message)

            if (braceMode) {
                getInstance().writeToFile(Command("WTF", log_tag, message))
            } else {
                getInstance().queue("WTF", log_tag, message)
            }
        }

        /**
         * Writes only to the file under a caller-chosen level string; in brace mode it goes
         * through d instead, so it also reaches the system log and is recorded as D.
         */
        @JvmStatic
        fun store(level: String, tag: String, message: String) {
            if (braceMode) {
                d(tag, message)
            } else {
                getInstance().queue(level, tag, message)
            }
        }

        /**
         * The future is resolved by the worker when it reaches this Harvest command, so it stays
         * pending until setContext has let the worker start.
         */
        internal fun getLastFiles(): Future<List<File>> {
            val next = Log.HarvestCommand(Log.CommandKind.Harvest)
            return requestHarvest(next)
        }

        /**
         * In brace mode, rotation runs on the caller while holding the instance lock that
         * writeToFile and the worker's NextFile and Harvest branches also take; a new file opens
         * only if the context is still reachable. Otherwise a NextFile command is queued for the
         * worker.
         */
        @Synchronized
        fun finishAndMoveToNextFile() {
            if (braceMode) synchronized(getInstance()) {
                // Close the current log file
                val log = getInstance()
                getInstance().close(log.currFile)

                try {
                    val log = getInstance()
                    val logi = getInstance()

                    val ctx = getInstance().contextRef?.get() ?: return

                    log.currFile = logi.openFile(ctx)
                } catch (ignore: Throwable) {}
            } else {
                getInstance().signal(CommandKind.NextFile)
            }
        }

        @Synchronized
        private fun getLogsDir(context: Context): File {
            // mkdirs returns false for an existing directory, which is ignored, so repeated calls
            // are fine.
            val targetPath = File(context.filesDir, "Logs")
            targetPath.mkdirs()
            return targetPath
        }

        private fun requestHarvest(command: Log.HarvestCommand): FuturePromise<List<File>> {
            // offer on this unbounded deque always succeeds, so the request is queued even before
            // the worker is ready.
            getInstance().commandQueue.offer(command)
            return command.future
        }

        //
        // Routes verbose and debug output to the info level
        //
        private fun forceInfo() {
            // Replaces whatever sysLog held; a later outputToSystemLog assignment replaces it
            // again.
            sysLog = ForceInfoLog()
        }

        /**
         * Mirrors the android.util.Log signatures so the three implementations can be swapped
         * behind sysLog.
         */
        private interface SysLog {
            fun v(tag: String, msg: String): Int
            fun d(tag: String, msg: String): Int
            fun i(tag: String, msg: String): Int
            fun w(tag: String, msg: String): Int
            fun e(tag: String, msg: String): Int
            fun wtf(tag: String, msg: String): Int
        }

        private open class AndroidLog : SysLog {
            override fun v(tag: String, msg: String): Int {
                return android.util.Log.v(tag, msg)
            }
            override fun d(tag: String, msg: String): Int {
                return android.util.Log.d(tag, msg)
            }
            override fun i(tag: String, msg: String): Int {
                return android.util.Log.i(tag, msg)
            }
            override fun w(tag: String, msg: String): Int {
                return android.util.Log.w(tag, msg)
            }
            override fun e(tag: String, msg: String): Int {
                return android.util.Log.e(tag, msg)
            }
            override fun wtf(tag: String, msg: String): Int {
                return android.util.Log.wtf(tag, msg)
            }
        }

        /**
         * Only v and d are redirected to info; the other four levels pass through unchanged.
         */
        private class ForceInfoLog : AndroidLog() {
            override fun v(tag: String, msg: String): Int {
                return super.i(tag, msg)
            }
            override fun d(tag: String, msg: String): Int {
                return super.i(tag, msg)
            }
        }

        /**
         * Returns -1 where android.util.Log would return the number of bytes written.
         */
        private class DummyLog : SysLog {
            override fun v(tag: String, msg: String): Int {
                return -1
            }
            override fun d(tag: String, msg: String): Int {
                return -1
            }
            override fun i(tag: String, msg: String): Int {
                return -1
            }
            override fun w(tag: String, msg: String): Int {
                return -1
            }
            override fun e(tag: String, msg: String): Int {
                return -1
            }
            override fun wtf(tag: String, msg: String): Int {
                return -1
            }
        }
    }

    private val LOG_TAG = "Log"

    /**
     * Unbounded and shared by every caller thread; only the LogWorker thread takes from it.
     */
    private val commandQueue = LinkedBlockingDeque<Command>()

    /**
     * Assigned at the start of the worker's run, before any Queue command can schedule a flush.
     */
    private lateinit var flushTimer: SafeTimer

    /**
     * A count of one means the first setContext opens it and later countDowns do nothing.
     */
    private val readyLatch = CountDownLatch(1)

    /**
     * A new instance is built for each opened file rather than reusing one.
     */
    private class CurrFile {
        internal var writer: OutputStreamWriter? = null
        internal var dirName: File = dummyFile
        internal var fileDesc: File = dummyFile

        fun isValid(): Boolean {
            // True once openFile set both paths; the writer can still be null if opening the
            // stream failed.
            return dirName != dummyFile && fileDesc != dummyFile
        }
    }

    private var currFile = CurrFile()

    private var contextRef: WeakReference<Context>? = null

    /**
     * True while a Flush is scheduled or queued; Queue handling sets it and the Flush handler
     * clears it.
     */
    private val shouldFlush = AtomicBoolean(false)

    /**
     * If the name for this second exists, suffixes _1, _2 and so on are tried, e.g.
     * Logcat_<time>.log, then Logcat_<time>_1.log. On FileNotFoundException the trace is logged
     * and the CurrFile returns with a null writer, so later writes skip it via safe calls.
     */
    @Synchronized
    private fun openFile(context: Context) : CurrFile {
        val file = CurrFile()

        val now = Date()
        val fileName = SimpleDateFormat(
            "yyyy_MM_dd_HH_mm_ss",
            Locale.ENGLISH
        ).format(now)

        file.dirName = getLogsDir(context)
        file.fileDesc = File(file.dirName, "Logcat_$fileName.log")
        var suffix = 1
        while (file.fileDesc.exists()) {
            file.fileDesc = File(file.dirName, "Logcat_${fileName}_${suffix++}.log")
        }

        try {
            file.writer = OutputStreamWriter(
                BufferedOutputStream(
                    FileOutputStream(
                        file.fileDesc
                    )
                )
            )
        } catch (fnf: FileNotFoundException) {
            printStackTrace(fnf)
        }

        return file
    }

    init {
        // Runs from the constructor, so the worker exists as soon as getInstance first builds the
        // instance.
        val t = Thread(LogWorker())
        t.name = "LoggerThread"
        t.start()
    }

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized writeToFile.
     */
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

    /**
     * Each record holds month-day time to milliseconds, pid, thread id, level and tag followed by
     * two spaces and the message. The writer is flushed after every record, and any write error is
     * swallowed, so callers never see an exception.
     */
    @Synchronized
    private fun writeToFile(command: Command) {
        try {
            currFile.writer?.write(
                timeFormat.format(Date(command.time)) + " " +
                        command.processId + " " +
                        command.threadId + " " +
                        command.level + " " +
                        command.tag + ":  " +
                        command.message + "\n"
            )

            // This forces the writer to pass the entire buffer to the system's disk
            currFile.writer?.flush()
        } catch (ignore: Exception) {
        }
    }

    private fun queue(level: String, tag: String, message: String) {
        // take keeps at most the first 2048 characters, e.g. a 5000-character message loses its
        // last 2952.
        commandQueue.offer(Command(level, tag, message.take(MAX_LOG_MESSAGE_SIZE)))
    }

    /**
     * Queue carries a log record; the other kinds are control requests for the worker.
     */
    private enum class CommandKind { Queue, NextFile, Harvest, Terminate, Flush }

    private open class Command {
        internal val time: Long
        internal val processId: Int
        internal val threadId: Long
        internal val kind: CommandKind
        internal val message: String
        internal val tag: String
        internal val level: String

        /**
         * Control form: level, tag and message are empty, but time, pid and thread are still
         * captured.
         */
        constructor(kind: CommandKind) {
            time = System.currentTimeMillis()
            processId = android.os.Process.myPid()
            threadId = Thread.currentThread().id
            this.kind = kind
            this.message = ""
            this.tag = ""
            this.level = ""
        }

        /**
         * Time, pid and thread id are captured on the caller's thread, so records show when and
         * where the call happened, not when the worker wrote them.
         */
        constructor(level: String, tag: String, message: String) {
            this.time = System.currentTimeMillis()
            this.processId = android.os.Process.myPid()
            this.threadId = Thread.currentThread().id
            this.level = level
            this.tag = tag
            this.message = message
            this.kind = CommandKind.Queue
        }

    }

    /**
     * Carries the FuturePromise that requestHarvest returns and onHarvestedFilesReady resolves.
     */
    private class HarvestCommand(kind: CommandKind) : Command(kind) {

        internal var future: FuturePromise<List<File>> = FuturePromise.create()

        fun setResult(result: List<File>) {
            future.resolve(result)
        }

    }

    inner class LogWorker : Runnable {

        override fun run() {

            // Created on the worker thread before it waits on readyLatch.
            flushTimer = SafeTimer("FlushTimer")

            var ready = false

            // setContext hands over the context and then counts readyLatch down, so the context is
            // read only once the latch opens; without one, run returns and nothing drains
            // commandQueue.
            try {
                readyLatch.await()
            } catch (interrupted: InterruptedException) {
                return
            }
            val ctx: Context = contextRef?.get() ?: return

            // Startup pruning uses the same rule as Harvest: files beyond the 5 MiB running total
            // are deleted and the list is discarded.
            try {
                // Drop the oldest files beyond the overall storage limit
                getLastFilesInternal(getLogsDir(ctx), MAX_STORAGE_OVERALL_SIZE, true)

                currFile = openFile(ctx)

                ready = true
            } catch (interrupted: InterruptedException) {
            }

            // Sanity Check
            if (!ready) {
                // Reached only if setup did not finish; everything queued so far is dropped.
                commandQueue.clear()

                flushTimer.stop()

                return
            }

            while (true) {
                val command = try {
                    commandQueue.take()
                } catch (interrupted: InterruptedException) {
                    break // Treat it as user termination
                }

                when (command.kind) {
                    Log.CommandKind.Queue -> {

                        // Do the write
                        writeToFile(command)

                        // Schedule a flush in 200ms unless one is already pending
                        if (shouldFlush.compareAndSet(false, true)) {
                            // Only the write that flips shouldFlush from false to true schedules a
                            // timer, e.g. 50 writes inside 200 ms yield one Flush.
                            flushTimer.schedule(object : TimerTask() {
                                override fun run() {
                                    signal(CommandKind.Flush)
                                }
                            }, 200)
                        }
                    }
                    // Locks the instance so a brace-mode writeToFile on another thread cannot
                    // interleave with the file swap.
                    Log.CommandKind.NextFile -> synchronized(this@Log) {
                        close(currFile)
                        currFile = openFile(ctx)
                    }
                    // Closing first flushes the writer, so the harvested files include every
                    // record written so far; the file opened afterwards is not in the list.
                    Log.CommandKind.Harvest -> synchronized(this@Log) {

                        close(currFile)

                        // This will keep the recent MAX_STORAGE_OVERALL_SIZE only
                        val lastFiles = getLastFilesInternal(
                            currFile.dirName,
                            MAX_STORAGE_OVERALL_SIZE,
                            true
                        )

                        currFile = openFile(ctx)

                        // Only a HarvestCommand gets a result; a plain Command of this kind is
                        // passed over by the safe cast.
                        onHarvestedFilesReady(command, lastFiles)
                    }
                    Log.CommandKind.Terminate -> {
                        // Closes the file and leaves the loop, after which the queue is cleared
                        // and the timer stopped.
                        terminateProcedure()
                        break
                    }
                    Log.CommandKind.Flush -> {
                        // Clear the pending flush request
                        if (shouldFlush.compareAndSet(true, false)) {

                            // Reached only when the compareAndSet cleared a pending request, so an
                            // extra Flush finds false and does nothing.
                            if (currFile.writer != null) {

                                try {
                                    // This forces the writer to pass the entire buffer to the system's disk
                                    currFile.writer?.flush()

                                    // Move to a new file once the current one exceeds the size limit
                                    if (currFile.fileDesc.length() > MAX_FILE_SIZE) {
                                        // Runs on the worker; outside brace mode this only queues
                                        // NextFile, so the rotation happens when that command is
                                        // taken.
                                        finishAndMoveToNextFile()
                                    }
                                } catch (ex: Exception) {
                                    // A failed flush must not stop the worker
                                    android.util.Log.w(LOG_TAG, "Cannot flush the log, for $ex")
                                }
                            }
                        }
                    }
                }
            }

            // Sanity check
            commandQueue.clear()

            flushTimer.stop()
        }
    }

    @Synchronized
    private fun getLastFilesInternal(dirName: File, maxOverallLength: Int, andCleanup: Boolean): List<File> {
        // A never-opened CurrFile has no directory, so nothing is listed or deleted.
        if (dirName == dummyFile) {
            return listOf()
        }

        val result = mutableListOf<File>()
        val files = dirName.listFiles()
        // listFiles gives null for an unreadable directory, treated as empty; files are ordered
        // newest modification first.
        val list = (files?.filter { d -> d.isFile } ?: listOf()).sortedByDescending { f ->
            f.lastModified()
        }

        // Keep the newest files while their total size stays under the limit
        run main@{
            // The first file that brings the running total to the limit ends the scan, so it and
            // all older files are dropped even if a smaller older file would fit. E.g.
            // newest-first sizes 3, 1.5 and 1 MiB: 3 and 4.5 are kept, 5.5 reaches 5 and stops.
            var totalLength: Long = 0
            list.forEach { f ->
                totalLength += f.length()
                if (totalLength >= maxOverallLength) {
                    return@main
                }

                result.add(f)
            }
        }

        // Deletes every listed file that was not kept; failed deletes are ignored.
        if (andCleanup) {
            // Cleanup and DE-clutter
            val delta = list.minus(result)
            delta.forEach { f ->
                f.delete()
            }
        }

        return result
    }

    /**
     * The command is handled after everything already waiting in the queue; returns this so calls
     * can be chained.
     */
    private fun signal(kind: CommandKind): Log {
        commandQueue.offer(Command(kind))
        return this
    }

    private fun onHarvestedFilesReady(command: Command, files: List<File>) {
        try {
            val next = command as? HarvestCommand
            next?.setResult(files)
        } catch (ex: Exception) {
        }
    }

    /**
     * Skips a CurrFile that openFile never filled in; close errors go straight to
     * android.util.Log, not through this class.
     */
    private fun close(currFile: CurrFile?) {
        if (currFile != null && currFile.isValid())
        {
            try {
                currFile.writer?.flush()
                currFile.writer?.close()
            } catch (ex: Exception) {
                android.util.Log.w(LOG_TAG, "Cannot close the log, for $ex")
            }
        }
    }

    private fun terminateProcedure() {
        // Only closes the file; the queue and timer are handled by run after its loop ends.
        close(currFile)
    }
}
