package ru.welnovex.connect.mvp.ui

import ru.welnovex.connect.mvp.model.ServerProfile

// Passes the tapped server on to the tap handler.
internal fun ServerTapAction(onTap: (ServerProfile) -> Unit, s: ServerProfile): () -> Unit = { onTap(s) }
