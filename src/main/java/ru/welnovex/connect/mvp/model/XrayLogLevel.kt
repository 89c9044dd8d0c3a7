/*
 * Serializable log levels, each carrying a lowercase string in value.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
enum class XrayLogLevel(val value: String) {
    DEBUG("debug"),
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
    NONE("none"),
}
