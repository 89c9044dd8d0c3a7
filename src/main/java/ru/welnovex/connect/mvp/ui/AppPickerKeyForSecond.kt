package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.data.AppInfo

class AppPickerKeyForSecond(
    private val key: (AppInfo) -> Any,
    private val items: List<AppInfo>
) : (Int) -> Any {
    /**
     * Turns a list position into that item's key; p1 must index items.
     */
    override operator fun invoke(p1: Int): Any {
        val item = items[p1]
        return key(item)
    }
}
