/*
 * Holds the running and paused flags, the activity manager with a reusable MemoryInfo, and the one
 * coroutine job for a background task such as the cache trimmer. start resets both flags and
 * replaces any earlier job. pause only raises isPaused. stop clears isRunning and cancels the job.
 */
package app.memory

import android.app.ActivityManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Runs one background task, such as [MemoryTrimTask], and the state and readings it checks. */
class MemoryMonitor(context: Context) {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    val isRunning = AtomicBoolean(false)
    val isPaused = AtomicBoolean(false)
    private var job: Job? = null

    /** The bytes of all files below [dir]. */
    fun dirSize(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

    fun start(task: suspend (CoroutineScope) -> Unit) {
        isRunning.set(true)
        isPaused.set(false)
        // A task left from before a quick pause and resume would otherwise run beside the new one.
        job?.cancel()
        job = CoroutineScope(Dispatchers.Default).launch { task(this) }
    }

    /**
     * Leaves the job running, so only a task that reads isPaused sees the pause.
     */
    fun pause() = isPaused.set(true)

    fun stop() {
        isRunning.set(false)
        job?.cancel()
    }
}
