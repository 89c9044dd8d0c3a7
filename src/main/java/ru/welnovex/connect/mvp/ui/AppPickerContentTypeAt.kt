package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.data.AppInfo

class AppPickerContentTypeAt(
    private val contentType: (AppInfo) -> Any?,
    private val items: List<AppInfo>
) : (Int) -> Any? {
    /**
     * Turns a list position into that item's content type; p1 must index items.
     */
    override operator fun invoke(p1: Int): Any? {
        val item = items[p1]
        return contentType(item)
    }
}
