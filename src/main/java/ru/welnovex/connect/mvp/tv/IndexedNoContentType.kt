package ru.welnovex.connect.mvp.tv

class IndexedNoContentType(
    private val items: List<String>,
) : Function1<Int, Nothing?> {
    /**
     * The read only bounds-checks, so a bad index throws; null gives all lines one content type.
     */
    override operator fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
