package app.memory

/** Trim settings: time pressure reaches 0.5 after [durationMs]; [maxCacheBytes] is the cache's limit. */
class CacheConfig(val durationMs: Long, val maxCacheBytes: Long)
