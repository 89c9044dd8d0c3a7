/*
 * Shows one announcement at a time as a modal card, observing the current item from
 * AnnouncementCenter and reporting shown, cancel, close, CTA and copy events back to it.
 * AnnouncementDialog works out the palette, entrance animation and image, then composes optional
 * QR or static media, the TextBlock with its link row and CTA, and a close button on top. All
 * per-item state is keyed on item.id, so a new announcement restarts the entrance, the image load
 * and the onShown report. The canvas helpers draw glyphs and scanner corners in fixed design
 * units, scaled to the canvas size.
 */
package ru.welnovex.connect.mvp.ui

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ru.welnovex.connect.mvp.announce.AnnouncementCenter
import ru.welnovex.connect.mvp.announce.AnnouncementImages
import ru.welnovex.connect.mvp.announce.AnnouncementItem
import ru.welnovex.connect.mvp.announce.AnnouncementText

// ─── Theme tokens ───────────────────────────────────────────────────────────
private val AnnSurface = Color(0xFF161A23)
private val AnnSurface2 = Color(0xFF1C2129)
private val AnnSurface3 = Color(0xFF20262F)
private val AnnBorder = Color(0xFF262C38)
private val AnnTextPrimary = Color(0xFFF2F4F7)
private val AnnTextSecondary = Color(0xFF97A1B3)
/**
 * Default accent when an item has no accentColor; also the tint of the check that confirms a copy.
 */
private val AnnBrandAccent = Color(0xFF00C288)
private val AnnCtaTextDark = Color(0xFF06130D)    // dark CTA label on bright accent

/**
 * Renders the current announcement from [AnnouncementCenter] as a modal dialog, if any; no-op otherwise.
 */
@Composable
fun AnnouncementHost() {
    // A null value means nothing is pending, so nothing is composed. Collection pauses while the
    // lifecycle is below STARTED.
    val current by AnnouncementCenter.current.collectAsStateWithLifecycle()
    current?.let { AnnouncementDialog(it) }
}

/**
 * Every remember and LaunchedEffect keyed on item.id is discarded when the id changes, so the next
 * announcement starts from a fresh state rather than inheriting the previous one's animation or
 * bitmap.
 */
@Composable
private fun AnnouncementDialog(item: AnnouncementItem) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // Recomputed only when accentColor changes, not on every recomposition.
    val palette = remember(item.accentColor) { paletteFor(item.accentColor) }

    // System animator scale (0 = animations disabled) → skip the entrance anim.
    val animate = remember {
        // Read once for the dialog's lifetime. If the setting is missing or the read throws, the
        // value falls back to 1f, so animations stay on.
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f) != 0f
    }

    // Runs once per item id, so onShown is reported again only for a different item or after the
    // dialog re-enters composition.
    LaunchedEffect(item.id) { AnnouncementCenter.onShown(item) }

    // With animations off, both flags start true, so the first frame already draws the card fully
    // opaque at full scale.
    val appeared = remember(item.id) { mutableStateOf(!animate) }      // drives the entrance anim
    val settled = remember(item.id) { mutableStateOf(!animate) }       // entrance finished
    // Flipping appeared on the first frame starts the 0→1 tween. The later settled flag pins pct
    // to 1 even if the tween is interrupted.
    LaunchedEffect(item.id) {
        appeared.value = true
        delay(400)                                                     // let the entrance settle
        settled.value = true
    }

    // Remote image: cache hit first, otherwise load.
    val bitmap = remember(item.id) { mutableStateOf(item.imageUrl?.let { AnnouncementImages.cached(it) }) }
    // Loads only when the cache lookup missed and the item really has an image. The coroutine is
    // cancelled if the id changes or the dialog leaves composition.
    LaunchedEffect(item.id) {
        val url = item.imageUrl
        if (url != null && item.hasImage && bitmap.value == null) bitmap.value = AnnouncementImages.load(url)
    }

    // The ease-out curve covers most of the travel early, so over 220 ms the card is almost in
    // place well before the 400 ms settle point.
    val progress by animateFloatAsState(
        targetValue = if (appeared.value) 1f else 0f,
        animationSpec = tween(220, easing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)),
        label = "announcement-appear",
    )
    // After settling, pct is a constant 1f, so the card stops following the animated value.
    val pct = if (settled.value) 1f else progress

    // Back press always dismisses, and an outside tap dismisses only when dismissible. Both paths
    // report onCancelled, which is separate from the close-button report.
    Dialog(
        onDismissRequest = { AnnouncementCenter.onCancelled(item) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = item.dismissible,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth is false, so this box fills the whole dialog window and supplies
        // its own edge margins. The card inside is capped at 400dp wide.
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .graphicsLayer {
                        // The layer sits before shadow and clip, so the shadow fades and scales
                        // together with the card.
                        alpha = pct
                        // For example, pct 0.5 gives alpha 0.5, scale 0.985 and an 4dp downward
                        // offset; pct 1 gives exactly 1.0 scale and no offset.
                        val s = 0.97f + 0.03f * pct
                        scaleX = s
                        scaleY = s
                        translationY = (1f - pct) * 8.dp.toPx()
                    }
                    .shadow(22.dp, RoundedCornerShape(20.dp), ambientColor = Color.Black, spotColor = Color.Black)
                    .clip(RoundedCornerShape(20.dp))
                    .background(AnnSurface),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Media
                    when {
                        // Media is shown only when hasImage is true. Any other imageType, or no
                        // image, shows no media, and TextBlock then uses the larger top padding.
                        item.imageType == AnnouncementItem.ImageKind.QR && item.hasImage -> QrMedia(bitmap.value, palette.accent)
                        item.imageType == AnnouncementItem.ImageKind.STATIC && item.hasImage -> StaticMedia(bitmap.value)
                        else -> {}
                    }

                    // onCta opens the link only for link CTAs and swallows open failures, yet
                    // still reports onCta. onCopy returns false when there is no link or the
                    // clipboard write fails. It reports onCopied only on success, and its result
                    // tells LinkRow whether to show the confirmation.
                    TextBlock(
                        item = item,
                        palette = palette,
                        hasImage = item.hasImage,
                        onCta = {
                            if (item.ctaOpensLink) item.linkUrl?.let { runCatching { uriHandler.openUri(it) } }
                            AnnouncementCenter.onCta(item)
                        },
                        onCopy = {
                            val link = item.linkUrl ?: return@TextBlock false
                            runCatching { clipboard.setText(AnnotatedString(link)) }
                                .onSuccess { AnnouncementCenter.onCopied(item) }
                                .isSuccess
                        },
                    )
                }

                // Close button over everything, fixed to the card's top-right.
                if (item.dismissible) {
                    // Placed after the Column in the same Box, so it draws over the media at the
                    // card's top-right corner.
                    CloseButton(
                        modifier = Modifier.align(Alignment.TopEnd).padding(14.dp),
                        onClick = { AnnouncementCenter.onCloseButton(item) },
                    )
                }
            }
        }
    }
}

// ─── QR media ───────────────────────────────────────────────────────────────
@Composable
private fun QrMedia(bitmap: ImageBitmap?, accent: Color) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 36.dp, end = 0.dp, bottom = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 208dp frame around the 176dp tile leaves a 16dp margin on each side, where the
        // scanner corners sit clear of the QR.
        Box(Modifier.size(208.dp), contentAlignment = Alignment.Center) {
            // Radial accent glow behind the QR.
            Canvas(Modifier.fillMaxSize()) {
                // The glow is centred on the middle of the top edge with a radius of 0.75 × the
                // frame (156dp for a 208dp frame), so it spreads downward behind the tile.
                val radius = size.minDimension * 0.75f
                val center = Offset(size.width / 2f, 0f)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(accent.copy(alpha = 0.14f), Color.Transparent),
                        center = center,
                        radius = radius,
                    ),
                    radius = radius,
                    center = center,
                )
            }
            // White QR tile.
            Box(
                modifier = Modifier.size(176.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Until the bitmap arrives, the white tile stays empty rather than showing a
                // placeholder.
                bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }
            // Scanner corners (accent) at the 208dp frame.
            Canvas(Modifier.fillMaxSize()) { drawScannerCorners(this, accent) }
        }
    }
}

/**
 * Corner geometry is defined for a 208-unit frame and scaled to the actual size. At 208dp and
 * density 2, frame is 416px and scale 2, giving arms of 44px, a 5px stroke and a 12px corner
 * radius.
 */
private fun drawScannerCorners(scope: DrawScope, accent: Color) {
    val frame = scope.size.minDimension
    val scale = frame / 208f
    val arm = 22f * scale
    val stroke = 2.5f * scale
    val r = 6f * scale
    val style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val w = scope.size.width
    val h = scope.size.height

    // ox, oy is the frame corner, and dx, dy point inward (+1 right or down, −1 left or up). Every
    // coordinate is inset by half the stroke, so the stroke stays inside the frame. The path runs
    // along the horizontal arm, curves round the corner with its control point at the corner, then
    // runs down the vertical arm.
    fun corner(ox: Float, oy: Float, dx: Float, dy: Float) {
        val path = Path().apply {
            moveTo(ox + dx * arm, oy + dy * stroke / 2f)
            lineTo(ox + dx * (r + stroke / 2f), oy + dy * stroke / 2f)
            quadraticTo(ox + dx * stroke / 2f, oy + dy * stroke / 2f, ox + dx * stroke / 2f, oy + dy * (r + stroke / 2f))
            lineTo(ox + dx * stroke / 2f, oy + dy * arm)
        }
        scope.drawPath(path, color = accent, style = style)
    }
    // The four calls mirror one shape by flipping the signs of dx and dy.
    corner(0f, 0f, 1f, 1f)          // top-left
    corner(w, 0f, -1f, 1f)          // top-right
    corner(w, h, -1f, -1f)          // bottom-right
    corner(0f, h, 1f, -1f)          // bottom-left
}

// ─── Static media ───────────────────────────────────────────────────────────
@Composable
private fun StaticMedia(bitmap: ImageBitmap?) {
    // Fixed at 210dp high with Crop scaling, so any aspect ratio fills the band. The top corners
    // match the card's 20dp radius, and AnnSurface2 shows while the bitmap is null.
    Box(
        modifier = Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(AnnSurface2),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

// ─── Text block ─────────────────────────────────────────────────────────────
@Composable
private fun TextBlock(
    item: AnnouncementItem,
    palette: AnnPalette,
    hasImage: Boolean,
    onCta: () -> Unit,
    onCopy: () -> Boolean,
) {
    // Without media, the larger 40dp top padding keeps the text clear of the close button.
    Column(Modifier.fillMaxWidth().padding(PaddingValues(start = 28.dp, top = if (hasImage) 28.dp else 40.dp, end = 28.dp, bottom = 26.dp))) {
        // The 420dp scroll cap covers only the eyebrow, title and body, so the link row and CTA
        // below always stay on screen.
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            if (item.hasEyebrow) {
                Box(
                    Modifier.clip(RoundedCornerShape(50))
                        .background(palette.soft)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // Relies on hasEyebrow being true only when eyebrow is non-null; otherwise
                    // this throws.
                    Text(item.eyebrow!!.trim(), color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(14.dp))
            }
            item.title?.let {
                Text(boldAnnotated(it, null), color = AnnTextPrimary, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
                // The gap is added only when a body follows, so a title-only card has no trailing
                // space.
                if (item.body.isNotBlank()) Spacer(Modifier.height(8.dp))
            }
            if (item.body.isNotBlank()) {
                // Body text is secondary-coloured, while its bold spans switch to the primary
                // colour at SemiBold weight.
                Text(boldAnnotated(item.body, AnnTextPrimary), color = AnnTextSecondary, fontSize = 14.sp, lineHeight = 22.sp)
            }
        }
        if (item.showCopyButton) {
            Spacer(Modifier.height(18.dp))
            // Relies on showCopyButton implying a non-null linkUrl.
            LinkRow(item.linkUrl!!, onCopy)
        }
        Spacer(Modifier.height(18.dp))
        CtaButton(item, palette, onCta)
    }
}

/** Bold segments from [AnnouncementText.parseBold] become bold spans. [overrideColor] non-null forces a color (body); null inherits (title). */
@Composable
private fun boldAnnotated(text: String, overrideColor: Color?): AnnotatedString {
    // Parsing is cached per text string, so recomposition does not re-parse.
    val segments = remember(text) { AnnouncementText.parseBold(text) }
    return buildAnnotatedString {
        for (seg in segments) {
            if (seg.bold) {
                // In the title, bold spans keep the inherited colour and step up from SemiBold to
                // Bold. In the body, they change colour but stay SemiBold.
                withStyle(SpanStyle(color = overrideColor ?: Color.Unspecified, fontWeight = if (overrideColor == null) FontWeight.Bold else FontWeight.SemiBold)) {
                    append(seg.text)
                }
            } else {
                append(seg.text)
            }
        }
    }
}

@Composable
private fun LinkRow(link: String, onCopy: () -> Boolean) {
    // Each successful copy writes a new nanoTime key, which restarts the effect, so repeated taps
    // extend the confirmation. Key 0 means no copy yet, and the initial run exits without showing
    // anything.
    val resetKey = remember { mutableStateOf(0L) }
    val copied = remember { mutableStateOf(false) }
    LaunchedEffect(resetKey.value) {
        if (resetKey.value == 0L) return@LaunchedEffect
        copied.value = true
        // The check and tooltip stay for 1600 ms, then fade out over the 140 ms alpha tween.
        delay(1600)
        copied.value = false
    }
    val copiedAlpha by animateFloatAsState(if (copied.value) 1f else 0f, tween(140), label = "announcement-copied")

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(AnnSurface2)
                .border(1.dp, AnnBorder, RoundedCornerShape(10.dp))
                .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = link,
                modifier = Modifier.weight(1f),
                color = AnnTextSecondary,
                fontSize = 12.5.sp,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable {
                    // Only a successful copy starts the confirmation; a failed or linkless copy
                    // leaves the icon unchanged.
                    if (onCopy()) resetKey.value = System.nanoTime()
                },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(16.dp)) {
                    if (copied.value) {
                        drawGlyph(this, AnnGlyph.CHECK, AnnBrandAccent, 1.6f)
                    } else {
                        drawGlyph(this, AnnGlyph.COPY, AnnTextSecondary, 1.4f)
                    }
                }
            }
        }
        // The tooltip stays composed until its fade-out reaches zero, not just while copied is
        // true.
        if (copiedAlpha > 0f) {
            Box(
                Modifier.align(Alignment.TopEnd)
                    .graphicsLayer { alpha = copiedAlpha; translationY = (-34).dp.toPx() }
                    .clip(RoundedCornerShape(7.dp))
                    .background(AnnSurface3)
                    .border(1.dp, AnnBorder, RoundedCornerShape(7.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text("Скопировано", color = AnnTextPrimary, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun CtaButton(item: AnnouncementItem, palette: AnnPalette, onClick: () -> Unit) {
    // The whole 46dp-high row is the click target, not just the label.
    Row(
        Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(10.dp)).background(palette.accent).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows an arrow when the CTA opens the link, otherwise a check.
        Canvas(Modifier.size(16.dp)) { drawGlyph(this, if (item.ctaOpensLink) AnnGlyph.ARROW else AnnGlyph.CHECK, palette.ctaText, 1.7f) }
        Spacer(Modifier.width(8.dp))
        Text(item.ctaText, color = palette.ctaText, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun CloseButton(modifier: Modifier, onClick: () -> Unit) {
    // The 30dp circular hit area is larger than the 16dp glyph drawn inside it.
    Box(
        modifier.size(30.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(16.dp)) { drawGlyph(this, AnnGlyph.CLOSE, AnnTextSecondary, 1.6f) }
    }
}

// ─── Glyphs (16-unit coordinate system) ─────────────────────────────────────
private fun drawGlyph(scope: DrawScope, glyph: AnnGlyph, tint: Color, weight: Float) {
    // Glyph coordinates use a 16-unit grid. On a 16dp canvas at density 3, u is 3px, so weight 1.6
    // gives a 4.8px stroke.
    val u = scope.size.minDimension / 16f
    val style = Stroke(width = weight * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    fun p(x: Float, y: Float) = Offset(x * u, y * u)
    // Straight segments use drawLine with the same width and round caps as the path style, so
    // lines and paths match.
    fun line(a: Offset, b: Offset) = scope.drawLine(tint, a, b, weight * u, StrokeCap.Round)

    when (glyph) {
        // Two crossing diagonals, each inset 4 units from the edges.
        AnnGlyph.CLOSE -> { line(p(12f, 4f), p(4f, 12f)); line(p(4f, 4f), p(12f, 12f)) }
        AnnGlyph.ARROW -> {
            line(p(3f, 8f), p(12.5f, 8f))
            // The shaft ends at the chevron tip (12.5, 8), so the joints meet cleanly.
            scope.drawPath(Path().apply { moveTo(8.5f * u, 4f * u); lineTo(12.5f * u, 8f * u); lineTo(8.5f * u, 12f * u) }, tint, style = style)
        }
        AnnGlyph.CHECK -> {
            scope.drawPath(Path().apply { moveTo(3f * u, 8.5f * u); lineTo(6f * u, 11.5f * u); lineTo(13f * u, 4.5f * u) }, tint, style = style)
        }
        AnnGlyph.COPY -> {
            // The front sheet is an 8-unit rounded square. The path below draws only the visible
            // top and left edges of the sheet behind it.
            scope.drawRoundRect(tint, p(5.5f, 5.5f), size = Size(8f * u, 8f * u), cornerRadius = CornerRadius(1.5f * u), style = style)
            scope.drawPath(
                Path().apply { moveTo(3f * u, 10.5f * u); lineTo(3f * u, 3.5f * u); quadraticTo(3f * u, 2f * u, 4.5f * u, 2f * u); lineTo(11.5f * u, 2f * u) },
                tint, style = style,
            )
        }
    }
}

// ─── Accent palette ─────────────────────────────────────────────────────────

private fun paletteFor(accentArgb: Int?): AnnPalette {
    // A null accentArgb falls back to the brand accent.
    val brand = accentArgb?.let { Color(it) } ?: AnnBrandAccent
    // Weighted sum of the unlinearised sRGB channels. For the default 0xFF00C288: 0.7152 × 0.761 +
    // 0.0722 × 0.533 ≈ 0.58, which is above 0.4, so the CTA gets dark text.
    val luminance = 0.2126f * brand.red + 0.7152f * brand.green + 0.0722f * brand.blue
    return AnnPalette(
        accent = brand,
        soft = brand.copy(alpha = 0.12f),
        ctaText = if (luminance > 0.4f) AnnCtaTextDark else AnnTextPrimary,
    )
}
