package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import ru.welnovex.connect.mvp.model.SubscriptionAction

// Holds the captured arguments and forwards them to the lambda body in WelnovexAppKt.
class ExternalSyntheticLambda129(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: String?,
    @JvmField val `f$2`: List<*>?,
    @JvmField val `f$3`: SubscriptionAction?,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: LazyListState?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Function1<*, *>?,
    @JvmField val `f$12`: Function1<*, *>?,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Both arguments are cast, so a non-null value that is not a Composer or an Int throws
     * ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Fields go in order f$0 to f$14, then composer and changed. Four Function1 fields share a
        // type, so a swap compiles but misroutes callbacks.
        return WelnovexAppKt.`$r8$lambda$lkwV6JZoExBoBUvi20DnMv6KFKA`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer as Composer?, changed as Int?)
    }
}
