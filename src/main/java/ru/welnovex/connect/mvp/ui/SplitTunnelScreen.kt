/*
 * Renders the split-tunnel settings screen, where the user picks one of two profiles (EXCLUDE or
 * INCLUDE) and edits the app list behind each one. SplitTunnelScreen reads vm.data and draws two
 * ProfileCard entries. Tapping a card switches the mode through setSplitTunnelMode; tapping its
 * button sets appPickerMode, which swaps the whole screen for AppPickerScreen. The picker loads
 * installed apps, filters them by a search query, splits them into selected and other groups, and
 * edits the mode's list through toggleSplitApp and clearSplitApps. A local hasChanges flag is set
 * by every such edit and is read on leaving the screen, where a true value calls onReconnect
 * before onBack; isExpired locks both cards and closes any open picker.
 */
package ru.welnovex.connect.mvp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.data.AppInfo
import ru.welnovex.connect.mvp.model.SplitTunnelMode
import ru.welnovex.connect.mvp.ui.theme.PulseAccent
import ru.welnovex.connect.mvp.ui.theme.PulseAccentDim
import ru.welnovex.connect.mvp.ui.theme.PulseAccentLight
import ru.welnovex.connect.mvp.ui.theme.PulseAnnounceBg
import ru.welnovex.connect.mvp.ui.theme.PulseAnnounceBorder
import ru.welnovex.connect.mvp.ui.theme.PulseBg
import ru.welnovex.connect.mvp.ui.theme.PulseBorder
import ru.welnovex.connect.mvp.ui.theme.PulsePingMid
import ru.welnovex.connect.mvp.ui.theme.PulseSurface2
import ru.welnovex.connect.mvp.ui.theme.PulseTextHint
import ru.welnovex.connect.mvp.ui.theme.PulseTextPrimary
import ru.welnovex.connect.mvp.ui.theme.PulseTextSecondary

@Composable
fun SplitTunnelScreen(
    vm: MainViewModel,
    isExpired: Boolean,
    onBack: () -> Unit,
    onReconnect: () -> Unit,
) {
    // Collected with lifecycle awareness, so the screen recomposes whenever vm.data emits while it
    // is at least started.
    val data by vm.data.collectAsStateWithLifecycle()
    // Set by a mode switch, a picker toggle or a picker clear; handleBack is the only reader,
    // where it decides whether a reconnect is requested.
    var hasChanges    by remember { mutableStateOf(false) }
    // Null shows the card list; a non-null value names the mode whose app list the picker edits.
    var appPickerMode by remember { mutableStateOf<SplitTunnelMode?>(null) }

    if (appPickerMode != null) {
        // If the subscription expires while the picker is open, the state is reset and this pass
        // draws nothing; the state write triggers another recomposition that shows the locked card
        // list.
        if (isExpired) { appPickerMode = null; return }
        // The picker replaces the screen in place rather than being a separate destination, and
        // the early return keeps the BackHandler below unregistered while it is shown.
        AppPickerScreen(
            model    = vm,
            mode     = appPickerMode!!,
            onBack   = { appPickerMode = null },
            onChanged = { hasChanges = true },
        )
        return
    }

    // Just opening and closing the picker does not set hasChanges, so it causes no reconnect; when
    // a reconnect is needed it is requested before navigation leaves.
    fun handleBack() { if (hasChanges) onReconnect(); onBack() }
    // Intercepts system back only while the card list is on screen, routing it through the same
    // reconnect check as the header arrow.
    BackHandler { handleBack() }

    val currentMode = data.splitTunnelMode

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PulseBg)
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout)),
    ) {
        Spacer(Modifier.height(16.dp))
        // A reference to the local function, so the header arrow and system back behave the same
        // way.
        ScreenHeader("Раздельный туннель", onBack = ::handleBack)

        // An expired profile gets a warning banner explaining that settings are kept; otherwise a
        // neutral hint about one profile being active at a time is shown.
        if (isExpired) {
            Row(
                modifier          = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x18EF9F27))
                    .border(0.5.dp, Color(0x30EF9F27), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PulseIcon(PulseIconKind.WARNING, PulsePingMid, 14.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text       = "Профиль с истёкшей подпиской: раздельный туннель отключён — весь трафик идёт через VPN. Настройки сохранены и заработают снова после продления.",
                    color      = PulsePingMid,
                    fontSize   = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            Text(
                text       = "Одновременно работает один профиль. Второй остаётся сохранённым — переключение не стирает выбранные в нём приложения.",
                modifier   = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color      = PulseTextHint,
                fontSize   = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // This card never shows a footer; only the INCLUDE card can warn about an empty list.
        ProfileCard(
            title       = "Обход VPN",
            description = "Выбранные приложения подключаются напрямую, минуя туннель. Остальные — через VPN.",
            isCurrent   = currentMode == SplitTunnelMode.EXCLUDE,
            locked      = isExpired,
            selectedCount = data.excludedApps.size,
            footer      = null,
            onSelect    = {
                if (currentMode != SplitTunnelMode.EXCLUDE) {
                    vm.setSplitTunnelMode(SplitTunnelMode.EXCLUDE); hasChanges = true
                }
            },
            onConfigure = { appPickerMode = SplitTunnelMode.EXCLUDE },
        )
        ProfileCard(
            title       = "Только выбранные",
            description = "Через VPN идут только выбранные приложения. Остальные — напрямую.",
            isCurrent   = currentMode == SplitTunnelMode.INCLUDE,
            locked      = isExpired,
            selectedCount = data.includedApps.size,
            footer      = if (!isExpired && currentMode == SplitTunnelMode.INCLUDE && data.includedApps.isEmpty())
                "Ничего не выбрано — пока список пуст, весь трафик идёт через VPN." else null,
            onSelect    = {
                if (currentMode != SplitTunnelMode.INCLUDE) {
                    // The mode write and the change flag go together, so a switch always leads to
                    // a reconnect on exit.
                    vm.setSplitTunnelMode(SplitTunnelMode.INCLUDE); hasChanges = true
                }
            },
            onConfigure = { appPickerMode = SplitTunnelMode.INCLUDE },
        )
    }
}

@Composable
private fun ScreenHeader(title: String, onBack: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier              = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(PulseSurface2)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            PulseIcon(PulseIconKind.ARROW_BACK, PulseTextSecondary, 16.dp)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title take all width left over by the back button and the trailing
        // content.
        Text(title, color = PulseTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}

@Composable
private fun ProfileCard(
    title: String,
    description: String,
    selectedCount: Int,
    isCurrent: Boolean,
    locked: Boolean,
    footer: String?,
    onSelect: () -> Unit,
    onConfigure: () -> Unit,
) {
    // A card counts as active only when it is current and not locked; a current but locked card
    // gets a badge but no accent highlight.
    val isActive  = isCurrent && !locked
    // Border and background colors animate whenever isActive flips, for example on a mode switch
    // or on expiry.
    val borderColor by animateColorAsState(
        if (isActive) PulseAccent.copy(alpha = 0.55f) else PulseBorder, label = "cardBorder")
    val bgColor by animateColorAsState(
        if (isActive) Color(0xFF0D1F19) else PulseSurface2, label = "cardBg")

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .border(if (isActive) 1.dp else 0.5.dp, borderColor, RoundedCornerShape(14.dp))
            // Нажатие на всю карточку активирует режим; заблокировано → не реагирует
            .then(if (!locked) Modifier.clickable(onClick = onSelect) else Modifier)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text       = title,
                        color      = when {
                            // isActive is checked first, so an active card always gets the accent
                            // title; locked cards fall back to the secondary color.
                            isActive -> PulseAccentLight
                            locked   -> PulseTextSecondary
                            else     -> PulseTextPrimary
                        },
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // The badge tracks isCurrent, not isActive, so an expired current profile
                    // still shows which one is kept, as "приостановлен".
                    if (isCurrent) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (locked) PulseSurface2 else PulseAccentDim)
                                .border(0.5.dp,
                                    if (locked) PulseBorder else PulseAnnounceBorder,
                                    RoundedCornerShape(20.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        ) {
                            Text(
                                text       = if (locked) "приостановлен" else "активен",
                                color      = if (locked) PulseTextHint else PulseAccentLight,
                                fontSize   = 10.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(description,
                    color      = if (locked) PulseTextHint else PulseTextSecondary,
                    fontSize   = 11.sp,
                    lineHeight = 16.sp)
            }

            Spacer(Modifier.width(12.dp))

            // Индикатор режима — не кликабельный, только визуальный
            ModeIndicator(isActive = isActive)
        }

        // Only the INCLUDE card passes a non-null footer, and only in the empty-list case.
        if (footer != null) {
            Spacer(Modifier.height(9.dp))
            Row(verticalAlignment = Alignment.Top) {
                PulseIcon(PulseIconKind.WARNING, PulsePingMid.copy(alpha = 0.8f), 13.dp)
                Spacer(Modifier.width(7.dp))
                Text(footer, color = PulsePingMid.copy(alpha = 0.8f), fontSize = 11.sp, lineHeight = 15.sp)
            }
        }

        Spacer(Modifier.height(11.dp))

        // Кнопка «Выбрать приложения» — единственный способ выбора при активном режиме
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isActive) PulseAccentDim else PulseSurface2)
                .border(0.5.dp, if (isActive) PulseAnnounceBorder else PulseBorder,
                    RoundedCornerShape(10.dp))
                .then(if (!locked) Modifier.clickable(onClick = onConfigure) else Modifier)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PulseIcon(PulseIconKind.APPS, if (isActive) PulseAccent else PulseTextHint, 14.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                text     = if (locked) "Выбор приложений заблокирован" else "Выбрать приложения",
                color    = if (isActive) PulseAccentLight else if (locked) PulseTextHint else PulseTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            // Zero shows "не выбрано" and five shows "5 выбрано"; the count is highlighted only
            // when it is nonzero and the card is not locked.
            Text(
                text     = if (selectedCount == 0) "не выбрано" else "$selectedCount выбрано",
                color    = if (selectedCount != 0 && !locked) PulseAccentLight else PulseTextHint,
                fontSize = 11.sp,
            )
            // The chevron appears only when the row is clickable.
            if (!locked) {
                Spacer(Modifier.width(6.dp))
                PulseIcon(PulseIconKind.CHEVRON, PulseTextHint, 12.dp)
            }
        }
    }
}

/** Кружок-индикатор активности — не кликабельный */
@Composable
private fun ModeIndicator(isActive: Boolean) {
    // Active draws a filled circle with a white check; inactive draws a transparent circle with a
    // faint outline.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (isActive) PulseAccent else Color.Transparent)
            .then(
                if (!isActive) Modifier.border(1.5.dp, PulseTextHint.copy(alpha = 0.4f), CircleShape)
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (isActive) PulseIcon(PulseIconKind.CHECK, Color.White, 12.dp)
    }
}

// ── Экран выбора приложений ───────────────────────────────────────────────────

@Composable
private fun AppPickerScreen(
    model: MainViewModel,
    mode: SplitTunnelMode,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // Only its packageManager is used, to load the installed apps.
    val ctx         = LocalContext.current
    val data        by model.data.collectAsStateWithLifecycle()
    val apps        by model.installedApps.collectAsStateWithLifecycle()
    // Kept separate from the app list so the screen can tell "still loading" from "loaded but
    // empty".
    val appsLoaded  by model.appsLoaded.collectAsStateWithLifecycle()
    var query       by remember { mutableStateOf("") }

    val isInclude   = mode == SplitTunnelMode.INCLUDE
    // The list for the picker's mode, not for the current mode; membership is checked by package
    // name below.
    val selected    = data.splitApps(mode)

    // Keyed on Unit, so it runs each time the picker enters composition, which happens whenever
    // appPickerMode goes from null to a mode.
    LaunchedEffect(Unit) { model.loadInstalledApps(ctx.packageManager) }

    // Only closes the picker; any reconnect is left to the main screen's back handling.
    BackHandler { onBack() }

    // A blank query keeps every app; otherwise an app stays if its label or package name contains
    // the query, ignoring case, for example "mail" matches a label "Mail".
    val filtered = apps.filter { app ->
        query.isBlank() ||
        app.label.contains(query, ignoreCase = true) ||
        app.packageName.contains(query, ignoreCase = true)
    }
    // Both groups keep the order of apps, and every filtered app lands in exactly one of them.
    val selectedApps = filtered.filter { it.packageName in selected }
    val otherApps    = filtered.filter { it.packageName !in selected }

    // checked true adds the package to this mode's list and false removes it; each toggle also
    // marks the screen as changed.
    fun toggle(app: AppInfo, checked: Boolean) {
        model.toggleSplitApp(app.packageName, checked, mode)
        onChanged()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PulseBg)
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout)),
    ) {
        Spacer(Modifier.height(16.dp))

        // Заголовок
        ScreenHeader(
            title   = if (isInclude) "Только выбранные" else "Обход VPN",
            onBack  = onBack,
            trailing = {
                if (selected.isNotEmpty()) {
                    Text(
                        text     = "Очистить",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(PulseSurface2)
                            .clickable { model.clearSplitApps(mode); onChanged() }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color    = PulseTextSecondary,
                        fontSize = 11.sp,
                    )
                }
            },
        )

        // Строка поиска
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(PulseSurface2)
                .border(0.5.dp, PulseBorder, RoundedCornerShape(12.dp))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PulseIcon(PulseIconKind.SEARCH, PulseTextHint, 15.dp)
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f)) {
                // The placeholder sits in the same Box under the field and disappears as soon as
                // the query has a character.
                if (query.isEmpty()) Text("Поиск приложения…", color = PulseTextHint, fontSize = 13.sp)
                BasicTextField(
                    value         = query,
                    onValueChange = { query = it },
                    modifier      = Modifier.fillMaxWidth(),
                    textStyle     = TextStyle(color = PulseTextPrimary, fontSize = 13.sp),
                    singleLine    = true,
                    cursorBrush   = SolidColor(PulseAccent),
                )
            }
            // The clear icon appears only with a non-empty query and resets it, which restores the
            // full list.
            if (query.isNotEmpty()) {
                Box(modifier = Modifier.size(18.dp).clickable { query = "" },
                    contentAlignment = Alignment.Center) {
                    PulseIcon(PulseIconKind.CLOSE, PulseTextHint, 11.dp)
                }
            }
        }

        // Подсказка
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(PulseAnnounceBg)
                .border(0.5.dp, PulseAnnounceBorder, RoundedCornerShape(12.dp))
                .padding(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PulseIcon(PulseIconKind.INFO, PulseAccentLight.copy(alpha = 0.5f), 14.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                if (isInclude) "Через VPN-туннель пойдут только выбранные приложения, остальные — напрямую."
                else "Выбранные приложения будут подключаться напрямую, минуя VPN-туннель.",
                color      = PulseAccentLight.copy(alpha = 0.5f),
                fontSize   = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // Список приложений
        when {
            // The LazyColumn below is composed in every case; these branches only add a spinner or
            // a message above it.
            !appsLoaded -> Box(
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = PulseAccent) }

            // A blank query means nothing came back from loading at all; a non-blank one means the
            // search matched nothing.
            filtered.isEmpty() -> Text(
                text      = if (query.isBlank()) "Нет сторонних приложений" else "Ничего не найдено",
                modifier  = Modifier.fillMaxWidth().padding(top = 40.dp),
                color     = PulseTextHint,
                fontSize  = 13.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Takes all remaining height, so the header, search and hint rows stay fixed while the
        // list scrolls.
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (selectedApps.isNotEmpty()) {
                // The label follows the mode: selected apps go through the VPN in INCLUDE and
                // bypass it in EXCLUDE.
                item { SectionLabel(if (isInclude) "ЧЕРЕЗ VPN" else "НАПРЯМУЮ") }
                // Keys are package names; since a filtered app is in only one of the two lists, a
                // package never appears in both sections.
                items(selectedApps, key = { it.packageName }) { app ->
                    AppRow(info = app, selected = true) { toggle(app, false) }
                }
            }
            if (otherApps.isNotEmpty()) {
                item { SectionLabel("ВСЕ ПРИЛОЖЕНИЯ") }
                items(otherApps, key = { it.packageName }) { app ->
                    AppRow(info = app, selected = false) { toggle(app, true) }
                }
            }
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text     = text,
        modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp),
        color    = PulseTextHint,
        fontSize = 10.sp,
        letterSpacing = 1.2.sp,
    )
}

@Composable
internal fun AppRow(info: AppInfo, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0x061D9E75) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(PulseSurface2),
            contentAlignment = Alignment.Center,
        ) {
            // The app label doubles as the image's content description.
            Image(info.icon, info.label, Modifier.size(28.dp))
        }
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            // One line with an ellipsis keeps long labels and package names from changing row
            // height.
            Text(info.label, color = PulseTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(info.packageName, color = PulseTextHint, fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Spacer(Modifier.width(10.dp))
        // Filled with a white check when selected; otherwise transparent with a faint outline.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (selected) PulseAccent else Color.Transparent)
                .then(
                    if (!selected) Modifier.border(1.5.dp, PulseTextHint.copy(alpha = 0.25f),
                        RoundedCornerShape(6.dp))
                    else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) PulseIcon(PulseIconKind.CHECK, Color.White, 12.dp)
        }
    }
}
