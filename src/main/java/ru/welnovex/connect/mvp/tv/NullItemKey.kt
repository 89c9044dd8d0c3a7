package ru.welnovex.connect.mvp.tv

/**
 * A null key makes the lazy list key items by their position.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?) = null
}
