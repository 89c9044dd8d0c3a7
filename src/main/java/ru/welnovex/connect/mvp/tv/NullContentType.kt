package ru.welnovex.connect.mvp.tv

/**
 * A null content type lets every item reuse the others' compositions.
 */
object NullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?) = null
}
