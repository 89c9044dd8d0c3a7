/*
 * Renders the TV pairing flow, which shows a device code and a QR code for it, polls for a
 * subscription link submitted for that code, and passes any link it gets to the view model. The
 * code comes from TvPairing, and the code state keys both the polling effect and the QR bitmap.
 * When the refresh button swaps the code, the old loop is cancelled, a new one starts and the QR
 * is redrawn. The manual dialog is a second route into the same addSubscriptionFromLink call, and
 * the busy flag from the view model takes over the screen while an import runs.
 */
package ru.welnovex.connect.mvp.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.delay

import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.net.TvPairingClient
import ru.welnovex.connect.mvp.ui.theme.PulseBg
import ru.welnovex.connect.mvp.ui.theme.PulseBgDeep
import ru.welnovex.connect.mvp.ui.theme.PulseBorder
import ru.welnovex.connect.mvp.ui.theme.PulseCyan
import ru.welnovex.connect.mvp.ui.theme.PulseDanger
import ru.welnovex.connect.mvp.ui.theme.PulsePurple
import ru.welnovex.connect.mvp.ui.theme.PulseSurface
import ru.welnovex.connect.mvp.ui.theme.PulseSurface2
import ru.welnovex.connect.mvp.ui.theme.PulseSurface3
import ru.welnovex.connect.mvp.ui.theme.PulseTextHint
import ru.welnovex.connect.mvp.ui.theme.PulseTextPrimary
import ru.welnovex.connect.mvp.ui.theme.PulseTextSecondary

/**
 * The TV's pairing screen. Shows a device code and a QR code for the pairing
 * page; the polling loop picks up the subscription link submitted for that
 * code and hands it to `addSubscriptionFromLink`. A dialog for entering the
 * link by hand is available as a fallback.
 *
 * Initial D-pad focus lands on the refresh button: a [FocusRequester] with a
 * [LaunchedEffect] grabs focus on first composition.
 */
@Composable
fun TvPairingScreen(vm: MainViewModel) {
    // While busy is true the whole code/QR area is replaced by the import message, so neither
    // button is composed.
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Seeded from TvPairing.current() and replaced only by regenerate; every change restarts the
    // polling effect and rebuilds the QR.
    var code by remember { mutableStateOf(TvPairing.current()) }
    var expired by remember { mutableStateOf(false) }
    // Integer division floors the minutes and +1 rounds them up. For example, 125000 ms gives 2 +
    // 1 = 3 and 59000 ms gives 0 + 1 = 1, so a live code never shows 0 minutes.
    var remainingMin by remember { mutableStateOf((TvPairing.remainingMs() / 60000L).toInt() + 1) }
    var showManual by remember { mutableStateOf(false) }

    // Poll the pairing endpoint every 4 s until it returns a link or the
    // code expires.
    LaunchedEffect(code) {
        // The effect restarts for each new code, so a flag left true by the previous code must be
        // cleared before polling resumes.
        expired = false
        while (true) {
            // Expiry is checked before each poll. Returning ends the effect for good, and only a
            // new code, which means a new key, starts polling again.
            if (TvPairing.isExpired()) { expired = true; return@LaunchedEffect }
            // The countdown text refreshes only here, once per loop pass (about every 4 s), and in
            // regenerate.
            remainingMin = (TvPairing.remainingMs() / 60000L).toInt() + 1
            // A null or blank result means nothing has been submitted yet, and the loop keeps
            // going.
            val link = TvPairingClient.poll(code)
            if (!link.isNullOrBlank()) {
                // Once a link is handed over, polling stops for this code even though the screen
                // stays composed.
                vm.addSubscriptionFromLink(link)
                return@LaunchedEffect
            }
            // The delay is a cancellation point. Changing the code or leaving composition stops
            // the loop here.
            delay(4000)
        }
    }

    // The bitmap is 520 px square and is rebuilt only when the code changes. It is drawn scaled
    // into a 220.dp image below.
    val bitmap = remember(code) { qrBitmap(TvPairingClient.pairUrl(code), 520) }
    // One requester is shared by both RefreshCodeButton call sites. The busy/expired/else branches
    // compose at most one of them at a time.
    val regenerateRequester = remember { FocusRequester() }

    // Initial focus on the regenerate CTA — D-pad UX: ensures the user
    // doesn't have to press D-pad Down before they can press OK.
    LaunchedEffect(Unit) {
        // Runs once on first composition. If busy is true then, no RefreshCodeButton holds the
        // requester and the call can throw; the catch keeps that from failing the effect. Focus is
        // not requested again when the expired branch appears later.
        try { regenerateRequester.requestFocus() } catch (_: Throwable) {}
    }

    // Assigning a new code triggers LaunchedEffect(code) and remember(code). Remaining minutes are
    // recomputed at once, so the text does not wait for the next poll.
    val regenerate: () -> Unit = {
        code = TvPairing.regenerate()
        remainingMin = (TvPairing.remainingMs() / 60000L).toInt() + 1
        expired = false
    }

    // Vertical scroll keeps everything reachable when the screen is shorter than the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(PulseBg, PulseBgDeep)))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Brand mark
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(12.dp).clip(RoundedCornerShape(50))
                    .background(PulseCyan),
            )
            Spacer(Modifier.width(9.dp))
            Text("Nordwave", color = PulseTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(5.dp))
            Text("Connect", color = PulseCyan, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))

        Text(
            "Подписка не добавлена",
            color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Отсканируйте QR-код телефоном или откройте сайт и введите код вручную,\nзатем вставьте ссылку на подписку.",
            color = PulseTextSecondary, fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))

        // Order matters: busy is checked first, so an import in progress hides the expired message
        // too.
        if (busy) {
            Text("Импорт подписки…", color = PulseCyan, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        } else if (expired) {
            Text("Код истёк", color = PulseDanger, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            RefreshCodeButton(regenerateRequester, onClick = regenerate)
        } else {
            // Two-column: QR on the left, code and refresh button on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(14.dp),
                ) {
                    // The 520 px bitmap is scaled into 220.dp inside a white 14.dp padded frame,
                    // which adds a light quiet zone around the code.
                    Image(bitmap = bitmap.asImageBitmap(), contentDescription = "QR", modifier = Modifier.size(220.dp))
                }

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "КОД УСТРОЙСТВА",
                        color = PulseTextHint, fontSize = 15.sp, letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(PulseSurface2)
                            .border(2.dp, PulseCyan, RoundedCornerShape(14.dp))
                            .padding(horizontal = 28.dp, vertical = 14.dp),
                    ) {
                        // Shown with wide letter spacing so the code reads from a distance on a
                        // TV.
                        Text(
                            code, color = Color.White, fontSize = 44.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 6.sp,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The value is approximate (the rounded-up minute count), hence the tilde.
                    Text(
                        "Действует ещё ~$remainingMin мин",
                        color = PulseTextSecondary, fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    RefreshCodeButton(regenerateRequester, onClick = regenerate)
                }
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "Или откройте вручную: api.nordwave.example/app/tv-pair",
                color = PulseTextSecondary, fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Код устройства: $code",
                color = PulseTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(18.dp))
            // Only sets the flag; the dialog itself is composed after the Column so it sits above
            // the screen.
            ManualLinkButton(onClick = { showManual = true })
        }
    }

    // The dialog is composed outside the Column, so it can appear in any branch, including while
    // busy or expired.
    if (showManual) {
        // The dialog closes before the link is submitted. The polling loop keeps running on its
        // own and can also deliver a link.
        TvManualLinkDialog(
            onSubmit = { link ->
                showManual = false
                vm.addSubscriptionFromLink(link)
            },
            onDismiss = { showManual = false },
        )
    }
}

/** "Ввести ссылку вручную" — D-pad focusable, opens [TvManualLinkDialog]. */
@Composable
private fun ManualLinkButton(onClick: () -> Unit) {
    // Tracks focus only to swap between the 3.dp cyan and 1.dp border styles.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // onFocusChanged is placed before clickable so it observes the focus of the focusable node
    // that clickable adds below it.
    Box(
        modifier = Modifier
            .height(52.dp)
            .clip(shape)
            .background(PulseSurface2)
            .then(
                if (focused) Modifier.border(3.dp, PulseCyan, shape)
                else Modifier.border(1.dp, PulseBorder, shape),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("Ввести ссылку вручную", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Dialog for entering a subscription link by hand. The text field gets focus
 * when the dialog opens; the link is submitted trimmed.
 */
@Composable
private fun TvManualLinkDialog(onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // Local to the dialog, so the field starts empty each time showManual brings the dialog back
    // into composition.
    var text by remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    // Puts the cursor in the field on open so a TV keyboard can be used right away. The catch
    // covers the requester not yet being attached.
    LaunchedEffect(Unit) { try { fieldFocus.requestFocus() } catch (_: Throwable) {} }

    // Back or a tap outside calls onDismiss, which only clears showManual and submits nothing.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(680.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(PulseSurface)
                .border(1.dp, PulseBorder, RoundedCornerShape(20.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Ссылка на подписку",
                color = PulseTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("https://…") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fieldFocus),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = PulseCyan,
                    focusedBorderColor = PulseCyan,
                    unfocusedBorderColor = PulseBorder,
                ),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ManualDialogButton(text = "Отмена", primary = false, onClick = onDismiss)
                ManualDialogButton(
                    text = "Добавить",
                    primary = true,
                    enabled = text.isNotBlank(),
                    onClick = { if (text.isNotBlank()) onSubmit(text.trim()) },
                )
            }
        }
    }
}

/** D-pad-focusable Отмена / Добавить button for [TvManualLinkDialog]. */
@Composable
private fun ManualDialogButton(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // Primary buttons use purple and others use surface3. A disabled button overrides either with
    // surface2 and hint-coloured text.
    val base = if (primary) PulsePurple else PulseSurface3
    Box(
        modifier = Modifier
            .height(56.dp)
            .width(180.dp)
            .clip(shape)
            .background(if (enabled) base else PulseSurface2)
            .then(if (focused) Modifier.border(3.dp, Color.White, shape) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) Color.White else PulseTextHint,
            fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Attaches the shared FocusRequester to this button so the screen can give it initial focus. The
 * requester sits before onFocusChanged and clickable, so it targets the same focus node whose
 * state drives the 4.dp white border.
 */
@Composable
private fun RefreshCodeButton(requester: FocusRequester, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = Modifier
            .height(58.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(PulsePurple, Color(0xFF7A4FE0)))
            )
            .then(
                if (focused) Modifier.border(4.dp, Color.White, shape) else Modifier
            )
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 34.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "Обновить код",
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Encodes text with a margin hint of 1, so QRCodeWriter scales the modules to fill size×size. The
 * matrix is then copied into an opaque ARGB bitmap one pixel at a time (520 × 520 = 270,400
 * setPixel calls for this screen).
 */
private fun qrBitmap(text: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Set modules become opaque black and the rest opaque white. The matrix is read as [x, y],
    // matching the bitmap's column and row order.
    for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    return bmp
}
