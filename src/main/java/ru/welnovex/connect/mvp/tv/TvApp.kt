package ru.welnovex.connect.mvp.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.AppData
import ru.welnovex.connect.mvp.model.RoutingSettings
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.displayName
import ru.welnovex.connect.mvp.model.flag
import ru.welnovex.connect.mvp.model.noteText
import ru.welnovex.connect.mvp.ui.PulseIcon
import ru.welnovex.connect.mvp.ui.PulseIconKind
import ru.welnovex.connect.mvp.ui.theme.PulseAccentDim
import ru.welnovex.connect.mvp.ui.theme.PulseAmber
import ru.welnovex.connect.mvp.ui.theme.PulseBg
import ru.welnovex.connect.mvp.ui.theme.PulseBgDeep
import ru.welnovex.connect.mvp.ui.theme.PulseBorder
import ru.welnovex.connect.mvp.ui.theme.PulseCyan
import ru.welnovex.connect.mvp.ui.theme.PulseDanger
import ru.welnovex.connect.mvp.ui.theme.PulseGreen
import ru.welnovex.connect.mvp.ui.theme.PulsePingGood
import ru.welnovex.connect.mvp.ui.theme.PulsePingMid
import ru.welnovex.connect.mvp.ui.theme.PulseSurface
import ru.welnovex.connect.mvp.ui.theme.PulseSurface2
import ru.welnovex.connect.mvp.ui.theme.PulseTextPrimary
import ru.welnovex.connect.mvp.ui.theme.PulseTextSecondary

/** Secondary text on the TV screens. */
val TvTextMuted = PulseTextSecondary

/**
 * The TV app: the pairing screen until a subscription exists, then the sections of [TvSection] in
 * a D-pad sidebar. [firstFocus] goes to the first server card or log line of the open section.
 */
@Composable
fun TvApp(
    vm: MainViewModel,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onServerTap: (ServerProfile) -> Unit,
) {
    val data by vm.data.collectAsStateWithLifecycle()
    if (data.subscriptions.isEmpty()) {
        TvPairingScreen(vm)
        return
    }
    var section by rememberSaveable { mutableStateOf(TvSection.HOME) }
    val firstFocus = remember { FocusRequester() }
    // Lazy rows are composed in the layout pass, so the request waits for a frame; a section
    // without such a row leaves focus where it is.
    LaunchedEffect(section) {
        withFrameNanos { }
        try { firstFocus.requestFocus() } catch (_: Throwable) {}
    }

    Row(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(PulseBg, PulseBgDeep)))) {
        Column(
            Modifier.width(240.dp).fillMaxHeight().background(PulseSurface).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvSection.entries.forEach { s ->
                TvButton(s.title, Modifier.fillMaxWidth(), s.icon, active = s == section) { section = s }
            }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(section.title, color = PulseTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            when (section) {
                TvSection.HOME -> TvHome(vm, data, firstFocus, onConnect, onDisconnect, onServerTap)
                TvSection.ROUTES -> TvRoutes(vm, data.routing)
                TvSection.LOGS -> TvLogs(firstFocus)
                TvSection.SETTINGS -> TvSettings(vm, data, onDisconnect)
            }
        }
    }
}

@Composable
private fun TvHome(
    vm: MainViewModel,
    data: AppData,
    firstFocus: FocusRequester,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onServerTap: (ServerProfile) -> Unit,
) {
    val state by VpnController.state.collectAsStateWithLifecycle()
    val error by VpnController.errorMessage.collectAsStateWithLifecycle()
    val menuServer = remember { mutableStateOf<ServerProfile?>(null) }
    val shown = data.servers
    val selected = shown.firstOrNull { it.id == data.selectedServerId }
    val on = state == VpnController.State.CONNECTED || state == VpnController.State.CONNECTING

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(Modifier.weight(1f)) {
            Text(
                when (state) {
                    VpnController.State.CONNECTED -> "Подключено"
                    VpnController.State.CONNECTING -> "Подключение…"
                    VpnController.State.DISCONNECTING -> "Отключение…"
                    VpnController.State.ERROR -> "Ошибка подключения"
                    VpnController.State.DISCONNECTED -> "Отключено"
                },
                color = if (state == VpnController.State.CONNECTED) PulseGreen else PulseTextPrimary,
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            selected?.let { Text("${it.flag ?: ""} ${it.displayName}".trim(), color = TvTextMuted, fontSize = 16.sp) }
            error?.let { Text(it, color = PulseDanger, fontSize = 14.sp, maxLines = 2) }
        }
        TvButton(
            if (on) "Отключить" else "Подключить", icon = PulseIconKind.POWER, active = on,
            onClick = if (on) onDisconnect else onConnect,
        )
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(shown.size, ItemKeyLookup({ it.id }, shown), ItemContentTypeLookup(NullContentType, shown)) { index ->
            ServerListItem(
                shown, data.selectedServerId, data.favoriteServerIds, firstFocus, onServerTap, menuServer,
            )(this, index)
        }
    }

    // The card's menu (long press of OK): favourite and ping of that server.
    menuServer.value?.let { s ->
        val close = { menuServer.value = null }
        Dialog(onDismissRequest = close) {
            Column(
                Modifier.width(460.dp).clip(RoundedCornerShape(20.dp)).background(PulseSurface)
                    .border(1.dp, PulseBorder, RoundedCornerShape(20.dp)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(s.displayName, color = PulseTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                val favorite = s.id in data.favoriteServerIds
                TvButton(if (favorite) "Убрать из избранного" else "В избранное", Modifier.fillMaxWidth()) {
                    vm.toggleFavorite(s.id); close()
                }
                TvButton("Проверить пинг", Modifier.fillMaxWidth()) { vm.pingOne(s); close() }
            }
        }
    }
}

@Composable
private fun TvRoutes(vm: MainViewModel, routing: RoutingSettings) {
    val fields = remember(routing) { listOf(routing.direct, routing.proxy, routing.block).map { mutableStateOf(it) } }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf("Напрямую", "Через VPN", "Блокировать").forEachIndexed { i, label ->
            OutlinedTextField(
                value = fields[i].value,
                onValueChange = { fields[i].value = it },
                label = { Text(label) },
                placeholder = { Text("домены и IP через запятую или с новой строки") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = PulseCyan,
                    focusedBorderColor = PulseCyan,
                    unfocusedBorderColor = PulseBorder,
                ),
            )
        }
        TvButton("Сохранить") { vm.setRouting(RoutingSettings(fields[0].value, fields[1].value, fields[2].value)) }
    }
}

@Composable
private fun TvLogs(firstFocus: FocusRequester) {
    val logs by VpnController.logs.collectAsStateWithLifecycle()
    LazyColumn(
        Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).background(PulseSurface).padding(12.dp),
    ) {
        items(logs.size, IndexedItemKeyLookup({ i, _ -> i }, logs), IndexedNoContentType(logs)) { index ->
            LogListItem(logs, firstFocus)(this, index)
        }
    }
}

@Composable
private fun TvSettings(vm: MainViewModel, data: AppData, onDisconnect: () -> Unit) {
    val refreshing by vm.isRefreshing.collectAsStateWithLifecycle()
    val state by VpnController.state.collectAsStateWithLifecycle()
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Версия ${vm.appVersion}", color = PulseTextPrimary, fontSize = 17.sp)
        Text("ID устройства: ${vm.deviceId()}", color = TvTextMuted, fontSize = 17.sp)
        data.subscriptions.forEach { sub ->
            Text(sub.name, color = PulseTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TvButton(if (refreshing) "Обновление…" else "Обновить подписку", icon = PulseIconKind.REFRESH) {
                vm.updateSubscription(sub.id)
            }
        }
        // A tunnel on a deleted server is taken down first, as «Отключить» does.
        TvButton("Удалить подписки", icon = PulseIconKind.TRASH) {
            if (state == VpnController.State.CONNECTED || state == VpnController.State.CONNECTING) onDisconnect()
            vm.deleteAllSubscriptions()
        }
    }
}

/**
 * A server card: flag, name, note, favourite star and ping. OK selects it (through [onTap]), holding
 * OK or a long touch opens its menu; [focus] marks the card that takes the initial focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvServerCard(
    p: ServerProfile,
    selected: Boolean,
    favorite: Boolean,
    focus: FocusRequester?,
    onTap: () -> Unit,
    onMenu: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val held = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    val ms = p.latencyMs
    Row(
        Modifier.fillMaxWidth().clip(shape)
            .background(if (selected) PulseAccentDim else PulseSurface2)
            .border(
                if (focused.value) 3.dp else 1.dp,
                if (focused.value) Color.White else if (selected) PulseCyan else PulseBorder,
                shape,
            )
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged(remember { FocusChangeHandler(focused) })
            // OK held until its key repeats opens the menu when released, instead of selecting.
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown && (it.key == Key.DirectionCenter || it.key == Key.Enter)) {
                    held.value = it.nativeKeyEvent.repeatCount > 0
                }
                false
            }
            .combinedClickable(onLongClick = onMenu) { if (held.value) { held.value = false; onMenu() } else onTap() }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(p.flag ?: "🌐", fontSize = 24.sp)
        Column(Modifier.weight(1f)) {
            Text(
                p.displayName, color = PulseTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            p.noteText?.let { Text(it, color = TvTextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        if (favorite) Text("★", color = PulseAmber, fontSize = 20.sp)
        Text(
            when {
                p.pinging -> "…"
                ms == null -> "—"
                ms <= 0 -> "нет ответа"
                else -> "$ms мс"
            },
            color = when {
                ms == null || p.pinging -> TvTextMuted
                ms <= 0 -> PulseDanger
                ms < 300 -> PulsePingGood
                else -> PulsePingMid
            },
            fontSize = 15.sp,
        )
    }
}

/** A D-pad focusable button of the TV screens; [active] marks the open section or a running tunnel. */
@Composable
private fun TvButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: PulseIconKind? = null,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier.height(52.dp).clip(shape)
            .background(if (active) PulseAccentDim else PulseSurface2)
            .border(if (focused.value) 3.dp else 1.dp, if (focused.value) PulseCyan else PulseBorder, shape)
            .onFocusChanged(remember { FocusChangeHandler(focused) })
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        icon?.let { PulseIcon(it, if (active) PulseCyan else PulseTextSecondary, 20.dp) }
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}
