/*
 * Checks the cache trimming that MainActivity's resume starts. Four 20 MiB files are set against
 * the 64 MiB limit, under normal and low memory. The tests also cover time pressure restarting and
 * no trimming after a pause.
 */
package app.memory

import android.app.ActivityManager
import com.streetcart.app.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class MemoryTrimTaskTest {

    /** Puts 80 MiB in four sparse files, f0 the oldest, beside MainActivity's 64 MiB limit; lets 2 s pass. */
    private fun fillCacheAndWait(dir: File): List<String> {
        for (i in 0 until 4) {
            val file = File(dir, "f$i")
            // setLength makes a sparse file whose length() is 20 MiB without writing any data, and
            // length() is all TrimPolicy reads.
            RandomAccessFile(file, "rw").use { it.setLength(20L shl 20) }
            file.setLastModified(1_000_000L * (i + 1))
        }
        Host.pass(2000)
        return dir.list()!!.sorted()
    }

    @Test
    fun resumedActivityTrimsTheOldestFiles() {
        // Keeping only f3 means the budget was at least 20 MiB and under 40 MiB, a fraction above
        // 0.375 and at most 0.6875 of 64 MiB.
        assertEquals(listOf("f3"), fillCacheAndWait(Host.start().cacheDir))
    }

    @Test
    fun lowMemoryStillTrims() {
        val am = Host.app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        assertEquals(listOf("f3"), fillCacheAndWait(Host.start().cacheDir))
    }

    @Test
    fun timePressureRestartsAfterEachTrim() {
        val dir = Host.app.cacheDir
        val monitor = MemoryMonitor(Host.app)
        monitor.start(MemoryTrimTask(CacheConfig(1000, 64L shl 20), monitor, dir, TrimPolicy(dir, 64L shl 20)))
        RandomAccessFile(File(dir, "f"), "rw").use { it.setLength(10L shl 20) }
        Host.pass(3000)
        monitor.stop()
        // The 10 MiB file survives only if every budget stayed at least 10 MiB, a fraction of at
        // most 0.84375, across three durations.
        assertEquals(listOf("f"), dir.list()!!.toList())
    }

    @Test
    fun pauseEndsTheTrimLoop() {
        val activity = Host.start()
        Host.controller!!.pause()
        assertEquals(listOf("f0", "f1", "f2", "f3"), fillCacheAndWait(activity.cacheDir))
    }
}
