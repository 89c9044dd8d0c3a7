package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.data.AppInfo

class AppPickerContentTypeAt(
    private val contentType: (AppInfo) -> Any?,
    private val items: List<AppInfo>
) : (Int) -> Any? {
    /**
     * Turns a list position into that item's content type; index must lie within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
