/*
 * Renders the app at a list index as one row: AppRow gets the app, false, and an action that calls
 * toggle(app, true), followed by a thin divider in the border colour.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import ru.welnovex.connect.mvp.data.AppInfo
import ru.welnovex.connect.mvp.ui.theme.PulseBorder

class AppPickerExcludedRow(
    private val items: List<AppInfo>,
    private val toggle: (AppInfo, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val app = items[index]
        // Keyed on toggle and app, so recompositions reuse the same action object until either one
        // changes.
        val onToggle = remember(toggle, app) { AppToggleOnAction(toggle, app) }
        AppRow(app, false, onToggle)
        HorizontalDivider(thickness = 0.5.dp, color = PulseBorder)
    }
}
