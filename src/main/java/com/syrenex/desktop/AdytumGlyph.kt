/*
 * Paints a fixed black glyph as a Compose Painter with a 44x44 intrinsic size. Four closed
 * outlines are drawn in order. Each outline's points are given in source-art coordinates and
 * mapped to the canvas by the local x and y helpers, which share one scale factor.
 */
package com.syrenex.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

object AdytumGlyph : Painter() {
    // The glyph: four closed shapes filled black, with a 44x44 intrinsic size.
    private val glyphSize = Size(44f, 44f)

    override val intrinsicSize: Size
        get() = glyphSize

    override fun DrawScope.onDraw() {
        // Source art coordinates -> glyph units scaled to the canvas.
        val s = size.minDimension / 22f
        // Source x 244 maps to 1.6 units and 780 maps to about 20.3, so on a 44-wide canvas the
        // art spans roughly 3.2 to 40.6 pixels.
        fun x(v: Float) = (1.6f + (v - 244f) * 0.0349f) * s
        // Source y 296 maps to 3.5 units and 727.5 maps to about 18.56, which is 7 to about 37.1
        // pixels at s = 2.
        fun y(v: Float) = (3.5f + (v - 296f) * 0.0349f) * s

        // Closing joins the last point back to the first, so the point lists below omit the return
        // segment.
        fun piece(path: Path) {
            path.close()
            drawPath(path, Color.Black)
        }

        piece(Path().apply {
            moveTo(x(471.5f), y(295.5f))
            lineTo(x(244f), y(727.5f))
            lineTo(x(380f), y(727.5f))
            lineTo(x(447.5f), y(602.5f))
            lineTo(x(530f), y(602.5f))
            cubicTo(x(600f), y(602.5f), x(660f), y(570f), x(669f), y(511f))
            lineTo(x(637.5f), y(450f))
            cubicTo(x(640f), y(505f), x(595f), y(556.5f), x(530f), y(556.5f))
            lineTo(x(419f), y(556.5f))
            lineTo(x(352.5f), y(681.5f))
            lineTo(x(321f), y(681.5f))
            lineTo(x(525f), y(295.5f))
        })

        piece(Path().apply {
            moveTo(x(555.75f), y(296.25f))
            lineTo(x(636f), y(449f))
            lineTo(x(640f), y(470f))
            lineTo(x(622f), y(515f))
            lineTo(x(530f), y(345f))
        })

        piece(Path().apply {
            moveTo(x(514f), y(377.5f))
            lineTo(x(584f), y(511f))
            cubicTo(x(570f), y(522f), x(557f), y(528f), x(544f), y(530f))
            lineTo(x(514f), y(476f))
            lineTo(x(484f), y(530f))
            lineTo(x(432.5f), y(530f))
        })

        piece(Path().apply {
            moveTo(x(682.5f), y(539f))
            lineTo(x(780f), y(727.5f))
            lineTo(x(645f), y(727.5f))
            lineTo(x(589f), y(616.5f))
            cubicTo(x(603f), y(609f), x(617f), y(603f), x(630f), y(596f))
            lineTo(x(675f), y(681.5f))
            lineTo(x(705f), y(681.5f))
            lineTo(x(652.5f), y(578.5f))
            cubicTo(x(663f), y(567f), x(674f), y(554f), x(682.5f), y(539f))
        })
    }
}
