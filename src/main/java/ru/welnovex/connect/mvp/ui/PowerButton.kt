/*
 * Draws an animated circular power button as a stack of Canvas layers inside one Box, with later
 * canvases painting over earlier ones: halo, bezel, rotating ring, rim lighting, then the glass
 * face with its glyph. PulseOrb turns the connected and busy flags into tweened alphas and adds
 * shared infinite rotation and breathing values, then passes them to the private DrawScope
 * helpers. Each helper works in 320-unit view coordinates through the scale function from orb, or
 * the matching one in drawHalo. The press state comes from the clickable's interaction source, and
 * the face and glyphs use the same press transform so they sink together.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.welnovex.connect.mvp.ui.theme.iridescentSweep
import ru.welnovex.connect.mvp.ui.theme.PulseCyan

// The power-button orb. Coordinates and metrics below are in units of a
// 320-unit view square centred at (160,160) and are scaled to the composable's
// rendered `size`.
//
// Connection state is declarative: the decoration alphas animate towards their
// targets via `animateFloatAsState`.
private const val VIEW = 320f
/**
 * Extra zoom applied on top of the view-to-pixel mapping: 320 view units span 1.3 times the canvas
 * side.
 */
private const val SVG_SCALE = 1.3f
private const val HALO_BOX = 2.3f // halo canvas side as a multiple of the orb size
private const val HALO_OUTER = 270f // halo radius in view units
/**
 * Equals 2 * 85 / 320 * 1.3, the face radius of 85 view units at this scale, so the tap target
 * lines up with the drawn face.
 */
private const val ORB_FACE_FRACTION = 0.69062495f // face diameter as a fraction of the orb size
/**
 * Equals 2 * 104 / 320 * 1.3, the bezel disc radius of 104 view units.
 */
const val ORB_BODY_FRACTION = 0.8449999f // bezel diameter as a fraction of the orb size

@Composable
fun PulseOrb(connected: Boolean, busy: Boolean, enabled: Boolean, onClick: () -> Unit, size: Dp = 200.dp) {
    // --- decoration state: animated values for every declarative visual state ---
    val blend by animateFloatAsState(
        targetValue = if (connected) 1f else if (busy) 0.75f else 0.55f,
        animationSpec = tween(400),
        label = "ring",
    )
    // When connected, the halo layer multiplies this by breath, so its alpha swings between 0.32 *
    // 0.82 and 0.32 * 1.1, about 0.26 to 0.35.
    val glow by animateFloatAsState(if (connected) 0.32f else if (busy) 0.2f else 0.1f, tween(400), label = "glow")
    val check by animateFloatAsState(if (connected) 1f else 0f, tween(220), label = "check")
    // The slash only shows when the button is neither connected nor busy, and it peaks at 0.78
    // rather than full opacity.
    val slash by animateFloatAsState(if (!connected && !busy) 0.78f else 0f, tween(220), label = "slash")
    val spin by animateFloatAsState(if (busy) 1f else 0f, tween(220), label = "spin")

    // Continuous motion shared by the halo, the ring and the busy spinner.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // One full turn every 10 s; both the halo and the ring canvases use it as rotationZ, so their
    // sweep brushes turn in step.
    val sweep by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(10000, easing = LinearEasing)), label = "sweep")
    val breath by transition.animateFloat(
        0.82f, 1.1f,
        infiniteRepeatable(tween(1800), RepeatMode.Reverse),
        label = "breath",
    )
    // Spinner head angle: one full turn every 1.1 s, drawn only while spin is above its threshold.
    val busyAngle by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "busy")

    val interaction = remember { MutableInteractionSource() }
    // The same source is passed to the clickable below, so a press there drives pressMix, and
    // indication = null leaves this animation as the only press feedback.
    val pressed by interaction.collectIsPressedAsState()
    val pressMix by animateFloatAsState(if (pressed) 1f else 0f, tween(110), label = "press")

    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize ignores the Box's size constraint so the halo canvas can be 2.3 times the
        // orb, centred by contentAlignment and spilling past the Box bounds.
        Canvas(
            modifier = Modifier.requiredSize(size * HALO_BOX).graphicsLayer {
                rotationZ = sweep
                alpha = glow * if (connected) breath else 1f
                // Offscreen compositing makes drawHalo's SrcIn pass blend against the halo's own
                // envelope inside this layer rather than against whatever lies behind the button.
                compositingStrategy = CompositingStrategy.Offscreen
            },
        ) { drawHalo() }

        // Bezel is drawn first among the orb-sized canvases, so the ring, rim lighting and face
        // paint over it.
        Canvas(Modifier.size(size)) { orb { s, center -> drawBezel(s, center) } }

        // Rotating the layer turns the iridescent brush around the ring; blend sets the ring's
        // brightness: 0.55 idle, 0.75 busy, 1 connected.
        Canvas(Modifier.size(size).graphicsLayer {
            rotationZ = sweep
            alpha = blend
        }) {
            orb { s, center ->
                // Rotating iridescent ring on top of the bezel.
                drawCircle(
                    brush = iridescentSweep(center), radius = s(98f), center = center,
                    style = Stroke(width = s(18f)),
                )
            }
        }

        // Rim lighting stays unrotated on top of the ring, so its highlight and shadow keep a
        // fixed direction while the colours turn under it.
        Canvas(Modifier.size(size)) {
            orb { s, center -> drawRimLighting(s, center, blend, pressMix) }
        }

        Canvas(Modifier.size(size)) {
            orb { s, center ->
                drawFace(s, center, pressMix)
                drawGlyphs(s, center, check, slash, spin, busyAngle, pressMix)
            }
        }

        // Invisible tap target matching the pressable glass face.
        Box(
            modifier = Modifier
            .size(size * ORB_FACE_FRACTION)
            .clip(CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled || connected || busy,
                onClick = onClick,
            ),
        )
    }
}

// Runs `body` with a function mapping view units to pixels and the centre of the
// canvas, so every coordinate can stay in raw view units.
private inline fun DrawScope.orb(crossinline body: DrawScope.(scale: (Float) -> Float, center: Offset) -> Unit) {
    // Uses the shorter side so the orb stays circular on a non-square canvas; at 200 px, s(98f) =
    // 98 / 320 * 200 * 1.3 ≈ 79.6 px.
    val side = size.minDimension
    val scale: (Float) -> Float = { it / VIEW * side * SVG_SCALE }
    body(scale, Offset(size.width / 2f, size.height / 2f))
}

// Soft white halo around the orb, recoloured through the iridescent sweep (SrcIn).
private fun DrawScope.drawHalo() {
    // Divides out HALO_BOX to get back the orb's own size, so view units here map to the same
    // pixels as in orb.
    val unit = size.minDimension / HALO_BOX
    val s = fun(v: Float) = v / VIEW * unit * SVG_SCALE
    val center = Offset(size.width / 2f, size.height / 2f)
    // At 270 view units the halo radius is about 1.10 times the orb size, inside the canvas
    // half-side of 1.15 times it, so the gradient is not clipped.
    val radius = s(HALO_OUTER)

    // Fraction of the halo radius where the orb's rim sits.
    val rim = 0.38518518f
    // Maps t in 0..1 onto the span from the rim to the halo edge, placing the fade-out stops
    // outside the orb.
    fun tail(t: Float) = rim + (1f - rim) * t

    val envelopeStops = arrayOf(
        0f to Color.Transparent,
        0.26962963f to Color.White.copy(alpha = 0.06f),
        0.3543704f to Color.White.copy(alpha = 0.38f),
        rim to Color.White,
        tail(0.07f) to Color.White.copy(alpha = 0.44f),
        tail(0.17f) to Color.White.copy(alpha = 0.2f),
        tail(0.33f) to Color.White.copy(alpha = 0.085f),
        tail(0.58f) to Color.White.copy(alpha = 0.028f),
        1f to Color.Transparent,
    )
    drawCircle(
        brush = Brush.radialGradient(*envelopeStops, center = center, radius = radius),
        radius = radius, center = center,
    )
    // SrcIn keeps the sweep colours only where the white envelope was drawn, using the envelope's
    // alpha as a mask.
    drawCircle(brush = iridescentSweep(center), radius = radius, center = center, blendMode = BlendMode.SrcIn)
}

private fun DrawScope.drawBezel(s: (Float) -> Float, c: Offset) {
    drawCircle(Color(0xFF111A26), s(104f), c)
    drawCircle(
        Color(0xFF0A1018), s(106f), c,
        style = Stroke(width = s(4f)),
    )
}

/**
 * alpha is the blend value, so the ring's shading fades with the ring; press only brightens the
 * inner hairline, from 0.16 to 0.35 of alpha.
 */
private fun DrawScope.drawRimLighting(s: (Float) -> Float, c: Offset, alpha: Float, press: Float) {
    drawCircle(
        brush = Brush.linearGradient(
            0f to Color.White.copy(alpha = 0.23f),
            0.24f to Color.White.copy(alpha = 0.06f),
            0.62f to Color.Black.copy(alpha = 0.10f),
            1f to Color.Black.copy(alpha = 0.36f),
            start = Offset(c.x - s(90f), c.y - s(105f)),
            end = Offset(c.x + s(90f), c.y + s(105f)),
        ),
        radius = s(98f), center = c, alpha = alpha * 0.6f,
        style = Stroke(width = s(18f)),
    )
    drawCircle(
        Color.White, s(89f), c, alpha = (0.19f * press + 0.16f) * alpha,
        style = Stroke(width = s(2f)),
    )
}

private fun DrawScope.drawFace(s: (Float) -> Float, center: Offset, press: Float) {
    // At a 200 px orb a full press moves the face down s(5f) ≈ 4.1 px and shrinks it by 1.8
    // percent about the centre.
    val dy = s(5f) * press
    translate(top = dy) {
        scale(1f - 0.018f * press, center) {
            // Pressing sinks and shrinks the face and lightens its contact shadow.
            val depth = 1f - 0.4f * press
            // Contact shadow centred 13 view units below the face, so it shows mainly under the
            // lower edge.
            drawCircle(
                Brush.radialGradient(
                    0f to Color.Black.copy(alpha = depth * 0.34f),
                    0.74f to Color.Black.copy(alpha = depth * 0.26f),
                    1f to Color.Transparent,
                    center = Offset(center.x, center.y + s(13f)),
                    radius = s(114f),
                ),
                s(114f), Offset(center.x, center.y + s(13f)),
            )
            drawCircle(Color(0xFF09111A), s(85f), center)
            drawCircle(
                Brush.radialGradient(
                    0f to Color(0xFF182331),
                    0.48f to Color(0xFF101925),
                    1f to Color(0xFF0A1018),
                    center = Offset(center.x - s(16f), center.y - s(32f)),
                    radius = s(125f),
                ),
                s(80f), center,
            )
            drawCircle(
                Color(0xFF233244), s(80f), center,
                style = Stroke(width = s(2f)),
            )
            // Compose arc angles start at 3 o'clock and run clockwise, so 205 to 335 degrees is a
            // faint highlight across the top and 25 to 155 degrees a darker band across the
            // bottom.
            arc(s, center, 63f, 205f, 130f, Color.White, 0.10f, 3f)
            arc(s, center, 64f, 25f, 130f, Color.Black, 0.42f, 5f)
        }
    }
}

private fun DrawScope.drawGlyphs(
    s: (Float) -> Float, center: Offset,
    check: Float, slash: Float, spin: Float, busyAngle: Float,
    press: Float,
) {
    // Repeats drawFace's press translate and scale exactly, so the glyphs stay seated on the face;
    // change both together.
    val dy = s(5f) * press
    translate(top = dy) {
        scale(1f - 0.018f * press, center) {

            // Skips drawing once the fade has nearly reached zero; each glyph is layered as a wide
            // faint glow, a main stroke and a thin white core.
            if (check > 0.01f) {
                val pts = listOf(
                    px(center, s, 132f, 161f), px(center, s, 152f, 181f), px(center, s, 192f, 132f),
                )
                polyline(pts, Color(0xFFF6FAFF), check * 0.22f, s(19f))
                polyline(pts, Color(0xFFF6FAFF), check, s(10f))
                polyline(pts, Color.White, check * 0.34f, s(3.1f))
            }

            if (slash > 0.01f) {
                val pts = listOf(px(center, s, 121f, 119f), px(center, s, 201f, 201f))
                polyline(pts, Color(0xFFF7FAFF), slash * 0.22f, s(19f))
                polyline(pts, Color(0xFFF7FAFF), slash, s(10f))
                polyline(pts, Color.White, slash * 0.32f, s(3.1f))
            }

            if (spin > 0.01f) {
                // Radius 46 and width 9 are view units, which arc converts; the 100-degree segment
                // starts at busyAngle.
                arc(s, center, 46f, busyAngle, 100f, PulseCyan, spin, 9f)
            }
        }
    }
}

private inline fun DrawScope.withPress(
    s: (Float) -> Float,
    center: Offset,
    press: Float,
    block: DrawScope.() -> Unit,
) {
    val dy = s(5f) * press
    translate(top = dy) {
        scale(1f - press * 0.018f, center, block)
    }
}

// Maps a point in view units to canvas pixels.
private fun px(center: Offset, s: (Float) -> Float, x: Float, y: Float) =
    Offset(center.x + s(x - 160f), center.y + s(y - 160f))

private fun DrawScope.arc(
    s: (Float) -> Float,
    center: Offset,
    radius: Float,
    start: Float,
    sweep: Float,
    color: Color,
    alpha: Float,
    width: Float,
) {
    // Both radius and width arrive in view units and are converted here, unlike polyline, which
    // takes its width already in pixels.
    val r = s(radius)
    drawArc(
        color = color,
        startAngle = start,
        sweepAngle = sweep,
        useCenter = false,
        topLeft = Offset(center.x - r, center.y - r),
        size = Size(r * 2f, r * 2f),
        alpha = alpha,
        style = Stroke(width = s(width), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

private fun DrawScope.polyline(pts: List<Offset>, color: Color, alpha: Float, width: Float) {
    val path = Path().apply {
        // Needs at least one point: pts[0] throws on an empty list.
        moveTo(pts[0].x, pts[0].y)
        pts.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(
        path, color, alpha = alpha,
        style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
