/*
 * Renders the server at a list index through ServerItem, marked selected when its id equals
 * selectedId, with a tap action wrapping onTap and a context action tied to the shared ctxServer
 * state.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.welnovex.connect.mvp.model.ServerProfile

class ServersItemContent(
    private val items: List<ServerProfile>,
    private val selectedId: String?,
    private val onTap: (ServerProfile) -> Unit,
    private val ctxServer: MutableState<ServerProfile?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        val tap = remember(onTap, s) { ServerTapAction(onTap, s) }
        // Keyed on s alone, so this action keeps the ctxServer it was first built with for as long
        // as s stays the same.
        val openContext = remember(s) { ServerContextAction(s, ctxServer) }
        ServerItem(s, s.id == selectedId, tap, openContext)
    }
}
