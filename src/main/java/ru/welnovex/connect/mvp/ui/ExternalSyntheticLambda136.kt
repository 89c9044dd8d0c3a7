package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.welnovex.connect.mvp.model.SubscriptionAction

// Holds the captured arguments and forwards them to the lambda body in WelnovexAppKt.
class ExternalSyntheticLambda136(
    @JvmField val `f$0`: SubscriptionAction?,
    @JvmField val `f$1`: List<*>?,
    @JvmField val `f$2`: MutableState<*>?,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: Function1<*, *>?,
    @JvmField val `f$5`: MutableState<*>?,
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        // A scope that is not a LazyListScope throws ClassCastException. The two MutableState
        // fields share a type, so swapping them still compiles.
        return WelnovexAppKt.`$r8$lambda$QnoMrRe0VatsHkdAiUcnUwmpGx0`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, scope as LazyListScope?)
    }
}
