/*
 * Maps a list index to the content type computed for the server profile at that position.
 */
package ru.welnovex.connect.mvp.tv

import ru.welnovex.connect.mvp.model.ServerProfile

class ItemContentTypeLookup(
    private val contentType: Function1<ServerProfile, Any?>,
    private val items: List<ServerProfile>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
