/*
 * Content-type selector that gives every item a null type.
 */
package ru.welnovex.connect.mvp.ui

/** @see androidx.compose.foundation.lazy.LazyListScope.items */
internal object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
