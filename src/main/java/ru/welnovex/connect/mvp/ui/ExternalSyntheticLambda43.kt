package ru.welnovex.connect.mvp.ui

import androidx.compose.runtime.Composer
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.ServerProfile

// Holds the captured arguments and forwards them to the lambda body in WelnovexAppKt.
class ExternalSyntheticLambda43(
    @JvmField val `f$0`: VpnController.State?,
    @JvmField val `f$1`: VpnController.TunnelHealth?,
    @JvmField val `f$2`: VpnController.RecoveryStatus?,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: ServerProfile?,
    @JvmField val `f$6`: String?,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Long,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Fields go in order f$0 to f$13, then composer and changed. The three Function0 fields
        // share one type, so a swapped pair compiles but runs the wrong callback.
        return WelnovexAppKt.`$r8$lambda$7cWgCuXovHjNpt39FnRATaE7ibk`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer?, changed as Int?)
    }
}
