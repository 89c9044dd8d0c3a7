/*
 * Maps an index to a key built from it and its list string.
 */
package ru.welnovex.connect.mvp.tv

class IndexedItemKeyLookup(
    private val key: Function2<Int, String, Any>,
    private val items: List<String>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key(index, items[index])
}
