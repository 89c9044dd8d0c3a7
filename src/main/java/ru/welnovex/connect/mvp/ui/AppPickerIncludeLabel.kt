/*
 * Draws a section heading through SectionLabel, picking one of two fixed labels by the include
 * flag given at construction.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AppPickerIncludeLabel(private val include: Boolean) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        val label = if (include) "ЧЕРЕЗ VPN" else "В ОБХОДЕ"
        SectionLabel(label)
    }
}
