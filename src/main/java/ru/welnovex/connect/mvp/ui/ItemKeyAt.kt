/*
 * Turns an item-based key selector into a lookup by list index.
 */
package ru.welnovex.connect.mvp.ui

/** @see androidx.compose.foundation.lazy.LazyListScope.items */
internal class ItemKeyAt(
    private val keySelector: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = keySelector(items[index])
}
