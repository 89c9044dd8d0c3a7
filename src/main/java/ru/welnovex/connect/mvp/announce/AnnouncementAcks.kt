package ru.welnovex.connect.mvp.announce

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Персист каких [AnnouncementAction] сделаны по id — плюс delivered-флаг для записей,
 * которые ещё нужно догнать. Переживает рестарт; декодинг best-effort: битый/отсутствующий
 * файл ≠ краш, а просто пустой список.
 */
class AnnouncementAcks(private val file: File) {

    @Serializable
    data class Record(val id: Int, val action: String, val at: Long, val delivered: Boolean)

    @Serializable
    private data class Wrapper(val records: List<Record> = emptyList())

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private var cache: MutableList<Record>? = null
    private val lock = Any()

    private fun load(): MutableList<Record> {
        // The file is read once per instance; later changes to it from elsewhere are not seen.
        cache?.let { return it }
        val loaded = try {
            if (!file.exists()) mutableListOf()
            else json.decodeFromString<Wrapper>(file.readText()).records.toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
        cache = loaded
        return loaded
    }

    private fun save(list: List<Record>) {
        try {
            file.parentFile?.mkdirs()
            // Write failures are ignored; the change stays in the cache and reaches disk only on a
            // later successful save.
            file.writeText(json.encodeToString(Wrapper(list)))
        } catch (e: Exception) {
        }
    }

    /** Записать действие локально. */
    fun record(id: Int, action: AnnouncementAction, delivered: Boolean, atMs: Long) {
        synchronized(lock) {
            val list = load()
            // не плодим дубль: один (id, action) — одна запись, обновляем delivered/at
            list.removeAll { it.id == id && it.action == action.wire }
            list.add(Record(id, action.wire, atMs, delivered))
            // Ограничение размера: вытесняем самую раннюю добавленную запись, если зашли за предел
            while (list.size > MAX_RECORDS) {
                // Eviction ignores delivered, so an undelivered record can be dropped, e.g. the
                // first of 201.
                list.removeAt(0)
            }
            save(list)
        }
    }

    /**
     * Последняя запись этого (id, action) ставится в delivered=true,
     * чтобы [undelivered] её больше не возвращал.
     */
    fun markDelivered(id: Int, action: AnnouncementAction) {
        synchronized(lock) {
            val list = load()
            // Ровно запись для этой пары (id, action): не трогаем чужой action того же id, иначе
            // неверно «доставили» бы запись другого действия.
            val idx = list.indexOfLast { it.id == id && it.action == action.wire }
            // A missing or already delivered record means no write.
            if (idx < 0 || list[idx].delivered) return
            list[idx] = list[idx].copy(delivered = true)
            save(list)
        }
    }

    /**
     * Записи, которые ещё не помечены как доставленные.
     */
    fun undelivered(): List<Record> = synchronized(lock) {
        load().filter { !it.delivered }
    }

    /**
     * true, если есть ещё-недоставленный SHOWN или DISMISSED для [id] — переживает рестарт процесса.
     */
    fun isShieldedFromShow(id: Int): Boolean = synchronized(lock) {
        load().any {
            // Once delivered, a record no longer shields the id.
            it.id == id && !it.delivered && (
                    it.action == AnnouncementAction.SHOWN.wire || it.action == AnnouncementAction.DISMISSED.wire)
        }
    }

    companion object {
        const val FILE_NAME = "announcement_acks.json"
        const val MAX_RECORDS = 200
    }
}
