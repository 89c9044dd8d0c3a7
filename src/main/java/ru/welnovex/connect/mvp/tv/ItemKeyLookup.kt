/*
 * Maps a list index to the key computed for the server profile there.
 */
package ru.welnovex.connect.mvp.tv

import ru.welnovex.connect.mvp.model.ServerProfile

class ItemKeyLookup(
    private val key: Function1<ServerProfile, Any>,
    private val items: List<ServerProfile>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key(items[index])
}
