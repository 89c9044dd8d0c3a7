package ru.welnovex.connect.mvp.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import ru.welnovex.connect.mvp.model.ServerProfile

class ServerListItem(
    private val items: List<ServerProfile>,
    private val selectedId: String?,
    private val favorites: Set<String>,
    private val firstFocus: FocusRequester,
    private val onServerTap: Function1<ServerProfile, Unit>,
    private val menuServer: MutableState<ServerProfile?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The focus requester goes to the card whose id equals the first entry of items; an empty
        // items throws NoSuchElementException here.
        val p = items[index]
        TvServerCard(
            p,
            p.id == selectedId,
            favorites.contains(p.id),
            // фокус по умолчанию получает первая карточка списка
            if (p.id == items.first().id) firstFocus else null,
            remember(onServerTap, p) { ServerTapAction(onServerTap, p) },
            remember(p) { MenuServerAction(p, menuServer) },
        )
    }
}
