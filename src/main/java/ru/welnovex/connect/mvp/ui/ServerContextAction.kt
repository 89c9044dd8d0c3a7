package ru.welnovex.connect.mvp.ui

import androidx.compose.runtime.MutableState
import ru.welnovex.connect.mvp.model.ServerProfile

// Makes the given server the one the context actions apply to.
internal fun ServerContextAction(s: ServerProfile, ctxServer: MutableState<ServerProfile?>): () -> Unit = { ctxServer.value = s }
