/*
 * Draws a set of small line icons on a Compose Canvas in a single tint, choosing the glyph from a
 * PulseIconKind value. PulseIcon sizes a square canvas, takes its shorter side as the unit w, and
 * derives the stroke width from it. Local helpers turn fractions of w into pixels, so every shape
 * is written in fractions and scales with the size parameter. A when over the kind builds the
 * chosen glyph from lines, paths, arcs and circles, and boxAround supplies the centred squares
 * used by the gear. Nothing is kept between draws: every draw pass rebuilds its paths from the
 * current canvas size.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PulseIcon(kind: PulseIconKind, tint: Color, size: Dp = 16.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        // All coordinates are fractions of the shorter side, measured from the canvas's top-left
        // corner.
        val w = this.size.minDimension
        // The stroke is 8.5% of the side, with a floor of 2 px. For example, w = 32 px gives 2.72
        // px, while w = 16 px would give 1.36 px and is raised to 2.
        val sw = (w * 0.085f).coerceAtLeast(2f)
        val c = center
        // Maps fractional coordinates to pixels. With w = 32, pt(0.5f, 0.25f) gives (16, 8).
        val pt = { x: Float, y: Float -> Offset(w * x, w * y) }
        // Draws a single round-capped segment at the shared stroke width, so open strokes end in
        // the same rounded style as the path outlines.
        val line = { start: Offset, end: Offset -> drawLine(tint, start, end, sw, StrokeCap.Round) }
        // Shared outline style for paths and rings. The round join keeps path corners consistent
        // with the round caps of the line helper.
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Outlines a rectangle given by fractional edges, with a corner radius of 8% of w whatever
        // the rectangle's size.
        val rounded = { left: Float, top: Float, right: Float, bottom: Float ->
            val path = Path().apply {
                addRoundRect(
                    RoundRect(
                        left * w, top * w, right * w, bottom * w,
                        cornerRadius = CornerRadius(w * 0.08f),
                    )
                )
            }
            drawPath(path, tint, style = stroke)
        }

        when (kind) {
            // Both shield kinds share one outline with a flat top and a point at the bottom; only
            // the mark inside differs.
            PulseIconKind.SHIELD, PulseIconKind.SHIELD_OFF -> {
                val shield = Path().apply {
                    moveTo(w * 0.5f, w * 0.1f)
                    lineTo(w * 0.86f, w * 0.24f)
                    lineTo(w * 0.86f, w * 0.52f)
                    lineTo(w * 0.5f, w * 0.9f)
                    lineTo(w * 0.14f, w * 0.52f)
                    lineTo(w * 0.14f, w * 0.24f)
                    close()
                }
                drawPath(shield, tint, style = stroke)
                // SHIELD gets a two-stroke check mark. SHIELD_OFF instead gets a diagonal slash
                // from upper left to lower right.
                if (kind == PulseIconKind.SHIELD) {
                    line(pt(0.36f, 0.49f), pt(0.46f, 0.60f))
                    line(pt(0.46f, 0.60f), pt(0.66f, 0.38f))
                } else {
                    line(pt(0.30f, 0.30f), pt(0.70f, 0.70f))
                }
            }
            // Two concentric rings, a sweep line from the centre to the upper right, and a filled
            // dot at the centre whose radius follows the stroke width.
            PulseIconKind.RADAR -> {
                drawCircle(tint, w * 0.40f, c, style = stroke)
                drawCircle(tint, w * 0.22f, c, style = stroke)
                line(c, pt(0.82f, 0.18f))
                drawCircle(tint, sw * 0.6f, c)
            }
            // A stem at mid-height splits into an upper and a lower branch. Each branch turns
            // through two quadratic corners of radius 0.05 w to reach y 0.30 or 0.70.
            PulseIconKind.ROUTE -> {
                val top = Path().apply {
                    moveTo(w * 0.30f, w * 0.50f)
                    lineTo(w * 0.42f, w * 0.50f)
                    quadraticBezierTo(w * 0.47f, w * 0.50f, w * 0.47f, w * 0.45f)
                    lineTo(w * 0.47f, w * 0.35f)
                    quadraticBezierTo(w * 0.47f, w * 0.30f, w * 0.52f, w * 0.30f)
                    // All three branches stop at x 0.665. The end dots at x 0.74 have radius
                    // 0.058, so their left edge is at 0.682, leaving a small gap.
                    lineTo(w * 0.665f, w * 0.30f)
                }
                val bottom = Path().apply {
                    moveTo(w * 0.30f, w * 0.50f)
                    lineTo(w * 0.42f, w * 0.50f)
                    quadraticBezierTo(w * 0.47f, w * 0.50f, w * 0.47f, w * 0.55f)
                    lineTo(w * 0.47f, w * 0.65f)
                    quadraticBezierTo(w * 0.47f, w * 0.70f, w * 0.52f, w * 0.70f)
                    lineTo(w * 0.665f, w * 0.70f)
                }
                drawPath(top, tint, style = stroke)
                drawPath(bottom, tint, style = stroke)
                line(pt(0.30f, 0.50f), pt(0.665f, 0.50f))
                // The start ring uses its own stroke, fixed at 3.7% of w, so the 2 px floor of sw
                // does not apply to it.
                drawCircle(tint, w * 0.078f, pt(0.245f, 0.50f), style = Stroke(width = w * 0.037f))
                listOf(0.30f, 0.50f, 0.70f).forEach { y ->
                    drawCircle(tint, w * 0.058f, pt(0.74f, y))
                }
            }
            // Three equal full-width bars, 0.175 w apart.
            PulseIconKind.LIST -> {
                line(pt(0.20f, 0.325f), pt(0.80f, 0.325f))
                line(pt(0.20f, 0.500f), pt(0.80f, 0.500f))
                line(pt(0.20f, 0.675f), pt(0.80f, 0.675f))
            }
            // Each lower bar is 0.10 w shorter at each end, so the stack narrows like a funnel.
            PulseIconKind.FILTER -> {
                line(pt(0.18f, 0.30f), pt(0.82f, 0.30f))
                line(pt(0.28f, 0.50f), pt(0.72f, 0.50f))
                line(pt(0.38f, 0.70f), pt(0.62f, 0.70f))
            }
            PulseIconKind.GEAR -> {
                val outer = w * 0.44f
                val mid = w * 0.34f
                val inner = w * 0.245f
                // Ten teeth alternate between the outer and mid radius; the even-odd fill cuts out the hub.
                val gear = Path().apply {
                    fillType = PathFillType.EvenOdd
                    repeat(10) { i ->
                        val ang = (i * 36f) - 90f
                        // Each tooth is a 17° arc on the outer radius, from ang-8.5 to ang+8.5.
                        // Only i == 0 starts a new contour; every later arcTo joins the previous
                        // point with a straight line, and those lines form the tooth flanks. For i
                        // = 0, the tooth spans -98.5° to -81.5°, the valley spans -77° to -67°,
                        // and the next tooth starts at -62.5°.
                        arcTo(rect = boxAround(w, outer), startAngleDegrees = ang - 8.5f, sweepAngleDegrees = 17f, forceMoveTo = i == 0)
                        // The valley arc on the mid radius sits between this tooth and the next,
                        // with straight flanks of 4.5° on either side.
                        arcTo(rect = boxAround(w, mid), startAngleDegrees = ang + 13f, sweepAngleDegrees = 10f, forceMoveTo = false)
                    }
                    close()
                    // The hub circle of radius 0.245 w is a second contour inside the toothed
                    // ring; the even-odd rule leaves it unfilled.
                    addOval(boxAround(w, inner))
                }
                // Drawn with the default fill style rather than the shared stroke, so the gear is
                // solid.
                drawPath(gear, tint)
            }
            PulseIconKind.STOPWATCH -> {
                // The dial is centred at (0.50, 0.55) with radius 0.30, so its rim reaches 0.25 at
                // the top and 0.85 at the bottom.
                drawCircle(tint, w * 0.30f, pt(0.50f, 0.55f), style = Stroke(width = sw))
                // The crown button sits above the dial, and the stem below it runs down to the rim
                // at y 0.25.
                rounded(0.44f, 0.06f, 0.56f, 0.13f)
                line(pt(0.50f, 0.13f), pt(0.50f, 0.25f))
                // Each of the four ticks starts 0.08 w inside the rim and runs 0.05 w toward the
                // centre. For example, the right rim is at x 0.80 and its tick runs from 0.72 to
                // 0.67.
                line(pt(0.50f, 0.33f), pt(0.50f, 0.38f))
                line(pt(0.72f, 0.55f), pt(0.67f, 0.55f))
                line(pt(0.50f, 0.77f), pt(0.50f, 0.72f))
                line(pt(0.28f, 0.55f), pt(0.32999998f, 0.55f))
                // The hand runs 0.135 w right and 0.135 w up from the centre, pointing at 45°
                // toward the upper right.
                line(pt(0.50f, 0.55f), pt(0.635f, 0.41500002f))
                drawCircle(tint, sw * 0.55f, pt(0.50f, 0.55f))
            }
            // A page outline with a cut top-right corner, a fold drawn along that corner, and two
            // text lines.
            PulseIconKind.DOC -> {
                val page = Path().apply {
                    moveTo(w * 0.28f, w * 0.14f)
                    lineTo(w * 0.60f, w * 0.14f)
                    lineTo(w * 0.74f, w * 0.30f)
                    lineTo(w * 0.74f, w * 0.86f)
                    lineTo(w * 0.28f, w * 0.86f)
                    close()
                }
                drawPath(page, tint, style = stroke)
                line(pt(0.60f, 0.14f), pt(0.60f, 0.30f))
                line(pt(0.60f, 0.30f), pt(0.74f, 0.30f))
                line(pt(0.38f, 0.52f), pt(0.64f, 0.52f))
                line(pt(0.38f, 0.66f), pt(0.64f, 0.66f))
            }
            // Two equal squares of side 0.5 w, offset diagonally by 0.18 w so they overlap.
            PulseIconKind.COPY -> {
                rounded(0.34f, 0.16f, 0.84f, 0.66f)
                rounded(0.16f, 0.34f, 0.66f, 0.84f)
            }
            PulseIconKind.PLUS -> {
                line(pt(0.22f, 0.50f), pt(0.78f, 0.50f))
                line(pt(0.50f, 0.22f), pt(0.50f, 0.78f))
            }
            // The arc's box is centred at 0.5 with radius 0.33. It starts at 15° and sweeps 300°,
            // ending at 315° (upper right) and leaving a 60° gap.
            PulseIconKind.REFRESH -> {
                drawArc(
                    color = tint,
                    startAngle = 15f,
                    sweepAngle = 300f,
                    useCenter = false,
                    topLeft = Offset(w * 0.16999999f, w * 0.16999999f),
                    size = Size(w * 0.66f, w * 0.66f),
                    style = stroke,
                )
                // The two strokes meet at (0.804, 0.338) to form an arrowhead beside the arc's end
                // at 315°.
                line(pt(0.793f, 0.207f), pt(0.804f, 0.338f))
                line(pt(0.673f, 0.327f), pt(0.804f, 0.338f))
            }
            // Two strokes that meet at (0.62, 0.50), forming a chevron that points right.
            PulseIconKind.CHEVRON -> {
                line(pt(0.42f, 0.28f), pt(0.62f, 0.50f))
                line(pt(0.62f, 0.50f), pt(0.42f, 0.72f))
            }
            // A lid bar with a short handle above it, over a bin that narrows toward the bottom.
            PulseIconKind.TRASH -> {
                line(pt(0.24f, 0.28f), pt(0.76f, 0.28f))
                line(pt(0.42f, 0.20f), pt(0.58f, 0.20f))
                val bin = Path().apply {
                    moveTo(w * 0.30f, w * 0.28f)
                    lineTo(w * 0.70f, w * 0.28f)
                    lineTo(w * 0.64f, w * 0.84f)
                    lineTo(w * 0.36f, w * 0.84f)
                    close()
                }
                drawPath(bin, tint, style = stroke)
            }
            // A ring with a dot above a short vertical stem.
            PulseIconKind.INFO -> {
                drawCircle(tint, w * 0.40f, c, style = stroke)
                drawCircle(tint, sw * 0.6f, pt(0.50f, 0.32f))
                line(pt(0.50f, 0.46f), pt(0.50f, 0.70f))
            }
            PulseIconKind.POWER -> {
                // The arc starts at -65° and sweeps 310°, ending at 245°. That leaves a 50° gap
                // centred on the top (270°), and the vertical stroke passes through it to the
                // centre.
                drawArc(
                    color = tint,
                    startAngle = -65f,
                    sweepAngle = 310f,
                    useCenter = false,
                    topLeft = Offset(w * 0.18f, w * 0.18f),
                    size = Size(w * 0.64f, w * 0.64f),
                    style = stroke,
                )
                line(pt(0.50f, 0.10f), pt(0.50f, 0.50f))
            }
            PulseIconKind.SEARCH -> {
                // The lens is centred at (0.42, 0.42) with radius 0.26, so its rim on the diagonal
                // is near 0.604. The handle starts just outside it, at 0.61.
                drawCircle(tint, w * 0.26f, pt(0.42f, 0.42f), style = stroke)
                line(pt(0.61f, 0.61f), pt(0.84f, 0.84f))
            }
            // A short down stroke and a longer up stroke that meet at (0.43, 0.71).
            PulseIconKind.CHECK -> {
                line(pt(0.24f, 0.52f), pt(0.43f, 0.71f))
                line(pt(0.43f, 0.71f), pt(0.78f, 0.30f))
            }
            // Two strokes form the arrowhead at (0.28, 0.50), and a shaft runs right from that
            // point.
            PulseIconKind.ARROW_BACK -> {
                line(pt(0.50f, 0.26f), pt(0.28f, 0.50f))
                line(pt(0.28f, 0.50f), pt(0.50f, 0.74f))
                line(pt(0.28f, 0.50f), pt(0.76f, 0.50f))
            }
            PulseIconKind.APPS -> {
                // Draws a 2×2 grid of outlined squares with side 0.26 w, centred at 0.32 and 0.68
                // on each axis.
                listOf(0.32f, 0.68f).forEach { x ->
                    listOf(0.32f, 0.68f).forEach { y ->
                        rounded(x - 0.13f, y - 0.13f, x + 0.13f, y + 0.13f)
                    }
                }
            }
            // A triangle outline with an exclamation mark: a vertical bar and a dot below it.
            PulseIconKind.WARNING -> {
                val tri = Path().apply {
                    moveTo(w * 0.5f, w * 0.12f)
                    lineTo(w * 0.9f, w * 0.84f)
                    lineTo(w * 0.1f, w * 0.84f)
                    close()
                }
                drawPath(tri, tint, style = stroke)
                line(pt(0.50f, 0.40f), pt(0.50f, 0.62f))
                drawCircle(tint, sw * 0.6f, pt(0.50f, 0.74f))
            }
            // A trapezoid horn, a handle below its narrow end, and two short sound lines to the
            // right of its wide end.
            PulseIconKind.ANNOUNCE -> {
                val horn = Path().apply {
                    moveTo(w * 0.18f, w * 0.42f)
                    lineTo(w * 0.52f, w * 0.30f)
                    lineTo(w * 0.52f, w * 0.70f)
                    lineTo(w * 0.18f, w * 0.58f)
                    close()
                }
                drawPath(horn, tint, style = stroke)
                line(pt(0.26f, 0.58f), pt(0.26f, 0.74f))
                line(pt(0.64f, 0.42f), pt(0.74f, 0.42f))
                line(pt(0.64f, 0.55f), pt(0.76f, 0.58f))
            }
            PulseIconKind.GLOBE -> {
                // A ring of radius 0.38 with an equator. A narrow oval, 0.32 w wide and 0.76 w
                // tall and centred horizontally, forms the meridian.
                drawCircle(tint, w * 0.38f, c, style = stroke)
                line(pt(0.12f, 0.5f), pt(0.88f, 0.5f))
                drawOval(
                    color = tint,
                    topLeft = Offset(w * 0.34f, w * 0.12f),
                    size = Size(w * 0.32f, w * 0.76f),
                    style = stroke,
                )
            }
            PulseIconKind.GEM -> {
                // The outline has five points: a flat crown, a girdle at y 0.375 and a bottom tip.
                val gem = Path().apply {
                    moveTo(w * 0.188f, w * 0.375f)
                    lineTo(w * 0.333f, w * 0.146f)
                    lineTo(w * 0.667f, w * 0.146f)
                    lineTo(w * 0.813f, w * 0.375f)
                    lineTo(w * 0.5f, w * 0.854f)
                    close()
                }
                drawPath(gem, tint, style = stroke)
                line(pt(0.188f, 0.375f), pt(0.813f, 0.375f))
                // The facet path is left open. It runs from each crown corner through the girdle
                // to the bottom tip, so close() is not used.
                val facets = Path().apply {
                    moveTo(w * 0.333f, w * 0.146f)
                    lineTo(w * 0.404f, w * 0.375f)
                    lineTo(w * 0.5f, w * 0.854f)
                    lineTo(w * 0.596f, w * 0.375f)
                    lineTo(w * 0.667f, w * 0.146f)
                }
                drawPath(facets, tint, style = stroke)
            }
            PulseIconKind.SEND -> {
                // A paper-plane outline from the left point to the upper-right tip and back
                // through the fold at (0.46, 0.56); the extra stroke draws the fold line to the
                // tip.
                val plane = Path().apply {
                    moveTo(w * 0.14f, w * 0.50f)
                    lineTo(w * 0.86f, w * 0.18f)
                    lineTo(w * 0.56f, w * 0.84f)
                    lineTo(w * 0.46f, w * 0.56f)
                    close()
                }
                drawPath(plane, tint, style = stroke)
                line(pt(0.46f, 0.56f), pt(0.86f, 0.18f))
            }
            PulseIconKind.QR -> {
                // Three outlined corner squares with a 2×2 grid of dots in the fourth corner. The
                // dot radius follows the stroke width.
                rounded(0.14f, 0.14f, 0.40f, 0.40f)
                rounded(0.60f, 0.14f, 0.86f, 0.40f)
                rounded(0.14f, 0.60f, 0.40f, 0.86f)
                listOf(
                    pt(0.64f, 0.64f),
                    pt(0.84f, 0.64f),
                    pt(0.64f, 0.84f),
                    pt(0.84f, 0.84f),
                ).forEach { drawCircle(tint, sw * 0.7f, it) }
            }
            PulseIconKind.EDIT -> {
                // The two long strokes are the pencil's parallel sides, the third closes its upper
                // end, and the last two converge on the tip at (0.20, 0.92).
                line(pt(0.24f, 0.78f), pt(0.66f, 0.36f))
                line(pt(0.34f, 0.88f), pt(0.76f, 0.46f))
                line(pt(0.66f, 0.36f), pt(0.76f, 0.46f))
                line(pt(0.24f, 0.78f), pt(0.20f, 0.92f))
                line(pt(0.34f, 0.88f), pt(0.20f, 0.92f))
            }
            // Two diagonals of equal length crossing at the centre.
            PulseIconKind.CLOSE -> {
                line(pt(0.27f, 0.27f), pt(0.73f, 0.73f))
                line(pt(0.73f, 0.27f), pt(0.27f, 0.73f))
            }
            PulseIconKind.SUPPORT -> {
                // A speech bubble with corner radius 0.22 w, a two-stroke tail at its lower left,
                // and three dots on its midline.
                val bubble = Path().apply {
                    addRoundRect(
                        RoundRect(
                            Rect(w * 0.14f, w * 0.16f, w * 0.86f, w * 0.62f),
                            cornerRadius = CornerRadius(w * 0.22f),
                        )
                    )
                }
                drawPath(bubble, tint, style = stroke)
                line(pt(0.30f, 0.60f), pt(0.24f, 0.80f))
                line(pt(0.24f, 0.80f), pt(0.44f, 0.60f))
                listOf(pt(0.35f, 0.39f), pt(0.50f, 0.39f), pt(0.65f, 0.39f)).forEach {
                    drawCircle(tint, sw * 0.75f, it)
                }
            }
        }
    }
}

// Square with the given half-size, centred in a w-by-w box.
private fun boxAround(w: Float, radius: Float) =
    Rect(center = Offset(w * 0.5f, w * 0.5f), radius = radius)
