package ru.welnovex.connect.mvp.ui

// Default content type of the list items: none.
object AppPickerNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
