/*
 * Draws weather, people and gear icons straight onto a Compose Canvas from basic shapes, with no
 * image resources. WeatherIcon picks a layout for each Sky value and hands the drawing to the
 * private DrawScope helpers sun, moon and cloud, which take a center and a size and paint in the
 * fixed colors defined at the end of the file. Every coordinate is a fraction of the canvas width,
 * height or smaller side, so each icon scales with the modifier's size. Shapes drawn later paint
 * over earlier ones.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import ru.miriza.app.weather.Sky
import kotlin.math.cos
import kotlin.math.sin

/**
 * Погодные иконки как лёгкие Compose Canvas-примитивы (без изображений и ресурсов);
 * образ задаётся [sky], день/ночь — [isDay].
 */
@Composable
fun WeatherIcon(sky: Sky, isDay: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f
        // The smaller side sizes the shapes, so they fit a non-square canvas, while offsets use
        // width and height separately.
        val r = minOf(w, h)
        when (sky) {
            Sky.CLEAR -> if (isDay) sun(Offset(cx, cy), r * 0.42f) else moon(Offset(cx, cy), r * 0.36f)
            Sky.PARTLY -> {
                // The sun or moon sits up and to the right and is drawn before the cloud, so the
                // cloud covers its lower left. For example, the sun's radius works out to 0.6 ×
                // 0.5 = 0.30 of r.
                if (isDay) sun(Offset(cx + w * 0.12f, cy - h * 0.14f), r * 0.6f * 0.5f)
                else moon(Offset(cx + w * 0.14f, cy - h * 0.16f), r * 0.48f * 0.5f)
                cloud(Offset(cx - w * 0.06f, cy + h * 0.12f), r * 0.78f, CLOUD_WHITE)
            }
            Sky.CLOUDY -> {
                cloud(Offset(cx + w * 0.10f, cy - h * 0.08f), r * 0.62f, CLOUD_GREY)
                cloud(Offset(cx - w * 0.04f, cy + h * 0.10f), r * 0.82f, CLOUD_WHITE)
            }
            Sky.FOG -> {
                cloud(Offset(cx, cy - h * 0.10f), r * 0.80f, CLOUD_WHITE)
                for (i in 0..1) {
                    val y = cy + h * 0.22f + i * h * 0.13f
                    drawLine(CLOUD_GREY, Offset(cx - w * 0.32f, y), Offset(cx + w * 0.32f, y),
                        strokeWidth = r * 0.07f, cap = StrokeCap.Round)
                }
            }
            Sky.DRIZZLE, Sky.RAIN -> {
                cloud(Offset(cx, cy - h * 0.10f), r * 0.82f, CLOUD_WHITE)
                // RAIN draws three streaks at cx − 0.18w, cx and cx + 0.18w. DRIZZLE draws two, at
                // cx − 0.10w and cx + 0.10w.
                val n = if (sky == Sky.RAIN) 3 else 2
                for (i in 0 until n) {
                    val x = cx + if (n == 3) (-w * 0.18f + i * w * 0.18f) else (-w * 0.10f + i * w * 0.20f)
                    val y0 = cy + h * 0.20f
                    // Each streak leans left by 0.06r while falling 0.18h.
                    drawLine(RAIN_BLUE, Offset(x, y0), Offset(x - r * 0.06f, y0 + h * 0.18f),
                        strokeWidth = r * 0.07f, cap = StrokeCap.Round)
                }
            }
            Sky.SNOW -> {
                cloud(Offset(cx, cy - h * 0.10f), r * 0.82f, CLOUD_WHITE)
                for (i in 0..2) {
                    val x = cx + (-w * 0.18f + i * w * 0.18f)
                    // The middle flake sits lower, at 0.36h below center, while the outer two sit
                    // at 0.26h.
                    val y = cy + h * (if (i == 1) 0.36f else 0.26f)
                    drawCircle(CLOUD_WHITE, radius = r * 0.045f, center = Offset(x, y))
                }
            }
            Sky.THUNDER -> {
                cloud(Offset(cx, cy - h * 0.12f), r * 0.82f, CLOUD_WHITE)
                // The six points outline the zigzag. close() seals the shape so drawPath fills it.
                val bolt = Path().apply {
                    moveTo(cx + w * 0.04f, cy + h * 0.06f)
                    lineTo(cx - w * 0.10f, cy + h * 0.28f)
                    lineTo(cx, cy + h * 0.28f)
                    lineTo(cx - w * 0.06f, cy + h * 0.46f)
                    lineTo(cx + w * 0.12f, cy + h * 0.20f)
                    lineTo(cx + w * 0.02f, cy + h * 0.20f)
                    close()
                }
                drawPath(bolt, BOLT_YELLOW)
            }
        }
    }
}

/**
 * The disc has radius 0.55rr. The eight rays are 45° apart (π·i/4) and run from 0.75rr out to rr,
 * which leaves a 0.2rr gap beyond the disc.
 */
private fun DrawScope.sun(c: Offset, rr: Float) {
    drawCircle(SUN_YELLOW, radius = rr * 0.55f, center = c)
    for (i in 0 until 8) {
        val a = Math.PI * i / 4.0
        val p0 = Offset(c.x + (rr * 0.75f * cos(a)).toFloat(), c.y + (rr * 0.75f * sin(a)).toFloat())
        val p1 = Offset(c.x + (rr * cos(a)).toFloat(), c.y + (rr * sin(a)).toFloat())
        drawLine(SUN_YELLOW, p0, p1, strokeWidth = rr * 0.14f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.moon(c: Offset, rr: Float) {
    val disc = Path().apply {
        addOval(Rect(c.x - rr, c.y - rr, c.x + rr, c.y + rr))
    }
    val cut = Path().apply {
        // The cut is a circle of radius rr centered at (0.65rr, −0.25rr) from c, so it removes the
        // disc's upper right.
        addOval(Rect(c.x - rr * 0.35f, c.y - rr * 1.25f, c.x + rr * 1.65f, c.y + rr * 0.75f))
    }
    // Difference keeps only the parts of the disc that lie outside the cut, which leaves the
    // crescent.
    val crescent = Path().apply { op(disc, cut, PathOperation.Difference) }
    // MOON_GREY is stored as a Long ARGB value and becomes a color here.
    drawPath(crescent, Color(MOON_GREY))
}

/**
 * The width argument sets the cloud's full span. With width 100, r is 42, the base is 100 × 23.1
 * with its top 4.2 above c, and the bumps have radius 17.64 at x − 18 and radius 24.36 at (x + 8,
 * y − 5.04).
 */
private fun DrawScope.cloud(c: Offset, width: Float, color: Color) {
    val r = width * 0.42f
    drawRoundRect(
        color = color,
        topLeft = Offset(c.x - width / 2f, c.y - r * 0.1f),
        size = Size(width, r * 0.55f),
        cornerRadius = CornerRadius(r * 0.28f, r * 0.28f),
    )
    drawCircle(color, radius = r * 0.42f, center = Offset(c.x - width * 0.18f, c.y))
    drawCircle(color, radius = r * 0.58f, center = Offset(c.x + width * 0.08f, c.y - r * 0.12f))
}

/** Две персоны. */
@Composable
fun PeopleIcon(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val s = minOf(size.width, size.height)
        // The back figure is drawn first at 55% alpha, so the full-color front figure overlaps it.
        val dim = color.copy(alpha = 0.55f)
        drawCircle(dim, 0.15f * s, center = Offset(size.width * 0.66f, size.height * 0.30f))
        // An arc starting at 180° and sweeping 180° with useCenter fills the upper half of a disc,
        // which forms the shoulders.
        drawArc(dim, 180f, 180f, useCenter = true,
            topLeft = Offset(size.width * 0.44f, size.height * 0.50f), size = Size(0.46f * s, 0.46f * s))
        drawCircle(color, 0.18f * s, center = Offset(size.width * 0.38f, size.height * 0.34f))
        drawArc(color, 180f, 180f, useCenter = true,
            topLeft = Offset(size.width * 0.10f, size.height * 0.58f), size = Size(0.56f * s, 0.56f * s))
    }
}

/** Шестерёнка. */
@Composable
fun GearIcon(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val s = minOf(size.width, size.height)
        val c = Offset(size.width / 2f, size.height / 2f)
        val tooth = s * 0.16f
        val length = s * 0.18f
        // Each tooth is drawn above the center and rotated 45°·i about it. A tooth spans from
        // 0.48s to 0.30s above the center.
        for (i in 0 until 8) {
            val angle = 45f * i
            rotate(angle, pivot = c) {
                drawRoundRect(
                    color, Offset(c.x - tooth / 2f, c.y - 0.48f * s), size = Size(tooth, length),
                    cornerRadius = CornerRadius(tooth * 0.3f)
                )
            }
        }
        // The ring's stroke covers radii 0.275s to 0.405s, so it overlaps the inner ends of the
        // teeth.
        drawCircle(color, 0.34f * s, center = c, style = Stroke(width = s * 0.13f))
    }
}

private val SUN_YELLOW = Color(0xFFFFD60A)
private val CLOUD_WHITE = Color(0xFFFFFFFF)
private val CLOUD_GREY = Color(0xFFE5E5EA)
private val RAIN_BLUE = Color(0xFF7FE6DA)
private val BOLT_YELLOW = Color(0xFFFFD60A)
private const val MOON_GREY = 0xFFF2F2F7
