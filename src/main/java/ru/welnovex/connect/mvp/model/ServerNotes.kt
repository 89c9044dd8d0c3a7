/*
 * Reads optional note text from a server's JSON config: root leniently parses the string into an
 * object, and fromConfig or memberNote pick a note from the top-level welnovex_note or the
 * tag-keyed welnovex_member_notes map.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object ServerNotes {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private fun root(configJson: String?): JsonObject? {
        // Null input, or input that does not start with '{' after trimming, is rejected before
        // parsing.
        val text = configJson?.trim().takeIf { it?.startsWith("{") == true } ?: return null
        return try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    private fun memberNotes(root: JsonObject): Map<String, String> {
        val notes = root["welnovex_member_notes"] as? JsonObject ?: return emptyMap()
        return notes.entries
            .mapNotNull { (tag, value) ->
                val note = (value as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                tag to note
            }
            .toMap()
    }

    fun fromConfig(configJson: String?): String? {
        val obj = root(configJson) ?: return null
        obj.stringOrNull("welnovex_note")?.let { return it }
        // Without a top-level note, a note is returned only when all member notes are equal: "X"
        // and "X" give "X", while "X" and "Y" or no members give null.
        val members = memberNotes(obj).values.toSet()
        return members.takeIf { it.size == 1 }?.first()
    }

    fun memberNote(configJson: String?, tag: String): String? {
        val obj = root(configJson) ?: return null
        return memberNotes(obj)[tag]
    }
}
