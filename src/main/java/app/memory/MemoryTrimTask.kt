package app.memory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Background coroutine that periodically checks memory pressure and cache directory
 * size, then hands the resulting trim fraction to the trim policy on the main thread.
 * Runs until MemoryMonitor is stopped.
 */
class MemoryTrimTask(
    private val cacheConfig: CacheConfig,
    private val monitor: MemoryMonitor,
    private val cacheDir: File,
    private val trimPolicy: TrimPolicy
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Reset after each trim, so elapsed is measured from the last trim.
        var lastCheckTime = System.currentTimeMillis()
        var lastMemCheckTime = 0L

        delay(1000L)

        // A pause ends the loop for good, as stopping does.
        while (monitor.isRunning.get() && !monitor.isPaused.get()) {
            try {
                val now = System.currentTimeMillis()
                val elapsed = now - lastCheckTime

                // Check system-wide low-memory flag every 5 s
                if (now - lastMemCheckTime > 5000L) {
                    monitor.activityManager.getMemoryInfo(monitor.memoryInfo)
                    lastMemCheckTime = now
                    if (monitor.memoryInfo.lowMemory) {
                        // Back off briefly; the next pass trims without re-reading memory info.
                        delay(300L)
                        continue
                    }
                }

                // Compute pressure based on elapsed time since the last trim
                // With durationMs of 10000, time pressure is 0.5 when 10 s pass without a trim and
                // caps at 0.95 from 19 s on.
                val timePressure = if (cacheConfig.durationMs > 0L) {
                    minOf(elapsed.toFloat() / (cacheConfig.durationMs * 2L), 0.95f)
                } else {
                    0f
                }

                // Compute pressure from directory size vs half of the allowed cache size
                val sizePressure = if (cacheDir.exists() && cacheConfig.maxCacheBytes > 0L) {
                    val cacheDirSize = monitor.dirSize(cacheDir)
                    val limit = cacheConfig.maxCacheBytes * 0.5f
                    if (limit > 0f) {
                        (cacheDirSize / limit).coerceAtMost(0.95f)
                    } else {
                        0f
                    }
                } else {
                    0f
                }

                // Size alone tops out at 0.7 × 0.95 = 0.665, so only time pressure can push the
                // fraction higher.
                val maxPressure = 0.7f * sizePressure
                val trimFraction = maxOf(timePressure, maxPressure).coerceIn(0f, 0.98f)

                withContext(Dispatchers.Main) {
                    trimPolicy.trim(trimFraction)
                }
                lastCheckTime = now

                delay(100L)
            } catch (e: OutOfMemoryError) {
                // Desperate attempt to recover during OOM
                System.gc()
                delay(1000L)
            } catch (e: Exception) {
                // Ignore and keep going
                delay(100L)
            }
        }
    }
}
