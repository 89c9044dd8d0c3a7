package ru.welnovex.connect.mvp.ui

import androidx.compose.runtime.Composer
import ru.welnovex.connect.mvp.model.NetworkSettings
import ru.welnovex.connect.mvp.model.RoutingSettings
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.SplitTunnelMode
import ru.welnovex.connect.mvp.model.SubscriptionInfo
import ru.welnovex.connect.mvp.model.XrayLogLevel

// Holds the captured arguments and forwards them to the lambda body in WelnovexAppKt.
class ExternalSyntheticLambda72(
    @JvmField val `f$0`: RoutingSettings?,
    @JvmField val `f$1`: Function1<*, *>?,
    @JvmField val `f$2`: ServerProfile?,
    @JvmField val `f$3`: XrayLogLevel?,
    @JvmField val `f$4`: Function1<*, *>?,
    @JvmField val `f$5`: List<*>?,
    @JvmField val `f$6`: Function0<*>?,
    @JvmField val `f$7`: SplitTunnelMode?,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function1<*, *>?,
    @JvmField val `f$12`: NetworkSettings?,
    @JvmField val `f$13`: Function1<*, *>?,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: SubscriptionInfo?,
    @JvmField val `f$16`: Function0<*>?,
    @JvmField val `f$17`: String?,
    @JvmField val `f$18`: Function0<*>?,
    @JvmField val `f$19`: Int,
    @JvmField val `f$20`: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * A non-null composer that is not a Composer, or a changed value that is not an Int, throws
     * ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // All twenty-one fields go in declaration order ahead of composer and changed. Four
        // Function1, four Function0 and four Int fields share types, so the compiler cannot catch
        // a swap.
        return WelnovexAppKt.`$r8$lambda$IFq3cgJ_CgpadBtJlGX_86GQAWc`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, composer as Composer?, changed as Int?)
    }
}
