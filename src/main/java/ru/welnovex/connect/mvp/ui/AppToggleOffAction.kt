/*
 * A no-argument action that passes the captured app and false to toggle each time it runs.
 */
package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.data.AppInfo

internal class AppToggleOffAction(
    private val toggle: (AppInfo, Boolean) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    override fun invoke() {
        toggle(app, false)
    }
}
