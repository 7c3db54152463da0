/*
 * Deletes cache files, oldest first, until a byte budget taken as a share of the limit is met.
 */
package app.memory

import java.io.File

/** Keeps the files in [cacheDir] within a share of [maxCacheBytes], deleting the oldest first. */
class TrimPolicy(private val cacheDir: File, private val maxCacheBytes: Long) {

    /** Deletes the least recently modified files until at most (1 - fraction) x maxCacheBytes is left. */
    fun trim(fraction: Float) {
        // Fraction 0.5 with a 64 MiB limit keeps 32 MiB; fraction 0 keeps the whole limit, and
        // fraction 1 keeps nothing.
        val keep = ((1f - fraction) * maxCacheBytes).toLong()
        val files = cacheDir.walk().filter { it.isFile }.sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= keep) break
            val size = file.length()
            // A file that can't be deleted still counts toward total, and the loop moves on to the
            // next one.
            if (file.delete()) total -= size
        }
    }
}
