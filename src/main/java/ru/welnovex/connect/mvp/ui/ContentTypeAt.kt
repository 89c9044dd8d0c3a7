/*
 * Turns an item-based content-type selector into a lookup by list index.
 */
package ru.welnovex.connect.mvp.ui

/** @see androidx.compose.foundation.lazy.LazyListScope.items */
internal class ContentTypeAt(
    private val contentTypeSelector: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentTypeSelector(items[index])
}
