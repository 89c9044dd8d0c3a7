package ru.welnovex.connect.mvp.diag

import java.io.File
import java.util.UUID

/**
 * Append-only JSONL persistence for not-yet-delivered error reports.
 *
 * The queue is limited in both records and bytes (the oldest are dropped on
 * overflow).
 *
 * All operations are serialized on one lock. The record count and the file size
 * are cached across calls and kept exact by the write paths (so enforceLimits()
 * does not rescan the whole file per add()); the actual enforceLimits() rewrite
 * stays lazy — only when a limit is actually exceeded.
 */
class ErrorReportQueue(
    private val file: File,
    private val maxRecords: Int = MAX_RECORDS,
    private val maxBytes: Long = MAX_BYTES,
) {
    private val lock = Any()

    // In-process cache of the queue size: the record count and the byte size of
    // the JSONL file, kept exact by the methods below. Lets enforceLimits()
    // short-circuit without rescanning the whole file per [add]. Warm from
    // disk on the first access (a process/service restart reads a pre-existing
    // queue once); from then on every write keeps it in sync without a rescan.
    private var count = 0
    private var bytes = 0L
    private var scanned = false

    private fun ensureScanned() {
        if (scanned) return
        // count covers only decodable lines. bytes is the raw file length, which includes lines
        // that fail to decode.
        scanned = true
        count = readAllLocked().size
        bytes = file.length().coerceAtLeast(0)
    }

    /** The id of the queued report, or null if it could not be encoded or written. */
    fun add(event: ErrorEvent): String? = synchronized(lock) {
        ensureScanned()
        val id = UUID.randomUUID().toString()
        val line = try {
            ErrorReportJson.encodeToString(QueuedReport.serializer(), QueuedReport(id, event))
        } catch (_: Exception) {
            // An encoding failure leaves the file and the cached counters untouched.
            return@synchronized null
        }
        try {
            file.parentFile?.mkdirs()
            file.appendText(line + "\n")
            // Counters change only after the append succeeds, so a failed write keeps the cache
            // exact.
            count++
            bytes += line.toByteArray().size + 1L
            // Limits are checked after appending, so the file exceeds them only until this call
            // returns, still under the lock.
            enforceLimitsLocked()
            id
        } catch (_: Exception) {
            null
        }
    }

    fun all(): List<QueuedReport> = synchronized(lock) {
        ensureScanned()
        readAllLocked()
    }

    /**
     * Returns the oldest reports first. limit must be non-negative, or take() throws.
     */
    fun batch(limit: Int): List<QueuedReport> = all().take(limit)

    /** Queue size in records (bounded by [add]'s enforceLimits), served from a cache. */
    fun size(): Int = synchronized(lock) {
        ensureScanned()
        count
    }

    fun isEmpty(): Boolean = size() == 0

    /** Removes the reports with the given ids. */
    fun remove(ids: Collection<String>) = synchronized(lock) {
        // An empty id set skips the full rewrite.
        if (ids.isEmpty()) return@synchronized
        ensureScanned()
        val drop = ids.toHashSet()
        // Unknown ids are ignored. Malformed lines are dropped by the rewrite, because
        // readAllLocked skips them.
        writeAllLocked(readAllLocked().filter { it.id !in drop })
    }

    fun clear() = synchronized(lock) {
        ensureScanned()
        writeAllLocked(emptyList())
    }

    /** Caller must hold [lock]. Malformed lines are skipped, not fatal. */
    private fun readAllLocked(): List<QueuedReport> = try {
        if (!file.exists()) emptyList()
        else file.readLines().mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) null
            else try {
                ErrorReportJson.decodeFromString(QueuedReport.serializer(), trimmed)
            } catch (_: Exception) {
                null
            }
        }
    } catch (_: Exception) {
        emptyList()
    }

    /** Rewrite via temp file + rename. Caller must hold [lock]. */
    private fun writeAllLocked(records: List<QueuedReport>) {
        try {
            if (records.isEmpty()) {
                // The file is deleted instead of being written empty. readAllLocked treats a
                // missing file as an empty queue.
                file.delete()
                count = 0
                bytes = 0
                return
            }
            val text = records.joinToString("") {
                ErrorReportJson.encodeToString(QueuedReport.serializer(), it) + "\n"
            }
            // The temp file sits beside the target, so the rename stays within one directory.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) {
                file.writeText(text)
                tmp.delete()
            }
            // Reached only when a write succeeded. On an exception the counters keep their
            // previous values.
            count = records.size
            bytes = text.toByteArray().size.toLong()
        } catch (_: Exception) {
            // write failures are ignored
        }
    }

    /** Caller must hold [lock]. */
    private fun enforceLimitsLocked() {
        // Fast path: we know the cached size without an actual file rescan.
        if (count <= maxRecords && bytes <= maxBytes) return
        var records = readAllLocked()
        // Keeps the newest maxRecords and drops the oldest.
        if (records.size > maxRecords) records = records.takeLast(maxRecords)
        fun size() = records.sumOf {
            ErrorReportJson.encodeToString(QueuedReport.serializer(), it).toByteArray().size + 1L
        }
        var total = size()
        // The newest record is always kept, even if it alone exceeds maxBytes.
        while (total > maxBytes && records.size > 1) {
            records = records.drop(1)
            total = size()
        }
        writeAllLocked(records)
    }

    companion object {
        const val FILE_NAME = "error_reports.jsonl"
        const val MAX_RECORDS = 2000
        /**
         * 8 MiB, which is 8,388,608.
         */
        const val MAX_BYTES = 8L * 1024 * 1024
    }
}
