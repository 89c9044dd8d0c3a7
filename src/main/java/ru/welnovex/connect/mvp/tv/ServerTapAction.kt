/*
 * A no-argument action that forwards its captured server profile to the tap callback when invoked.
 */
package ru.welnovex.connect.mvp.tv

import ru.welnovex.connect.mvp.model.ServerProfile

internal class ServerTapAction(
    private val onServerTap: Function1<ServerProfile, Unit>,
    private val server: ServerProfile,
) : Function0<Unit> {
    override operator fun invoke() {
        onServerTap(server)
    }
}
