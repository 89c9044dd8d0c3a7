/*
 * A click action that stores its captured server profile in the shared menu-server state when
 * invoked.
 */
package ru.welnovex.connect.mvp.tv

import androidx.compose.runtime.MutableState

import ru.welnovex.connect.mvp.model.ServerProfile

internal class MenuServerAction(
    private val server: ServerProfile,
    private val menuServer: MutableState<ServerProfile?>,
) : Function0<Unit> {
    override operator fun invoke() {
        menuServer.value = server
    }
}
