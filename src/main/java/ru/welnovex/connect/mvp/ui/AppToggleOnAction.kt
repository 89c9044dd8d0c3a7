/*
 * A no-argument action that passes the captured app and true to toggle.
 */
package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.data.AppInfo

internal class AppToggleOnAction(
    private val toggle: (AppInfo, Boolean) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    override fun invoke() {
        toggle(app, true)
    }
}
