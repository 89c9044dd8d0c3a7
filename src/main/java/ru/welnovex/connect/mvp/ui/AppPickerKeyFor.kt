package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.data.AppInfo

class AppPickerKeyFor(
    private val key: (AppInfo) -> Any,
    private val items: List<AppInfo>
) : (Int) -> Any {
    /**
     * Turns a list position into that item's key; index must lie within items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
