package ru.welnovex.connect.mvp.tv

class IndexedNoItemKey(
    private val items: List<String>,
) : Function1<Int, Nothing?> {
    /**
     * The read only bounds-checks, so a bad index throws; null then keys by position.
     */
    override operator fun invoke(it: Int): Nothing? {
        items[it]
        return null
    }
}
