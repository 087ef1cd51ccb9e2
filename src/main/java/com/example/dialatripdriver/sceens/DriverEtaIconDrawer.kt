/*
 * Paints a small clock-face icon into any DrawScope, with every radius and stroke sized from the
 * canvas's shorter side so the circles stay round in non-square bounds. Three concentric circles
 * give a faint DriverBlue halo, a solid blue ring and an inner disc in a fixed colour. Short ticks
 * mark the left, right and top, and a hub with one thick hand pointing up and right is drawn last,
 * on top.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object DriverEtaIconDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val blue = DriverBlue
        // Worked example: on a 40×60 canvas s is 40, so the halo radius is 19.2 and the tick
        // stroke is 2.2.
        val s = canvas.size.minDimension
        canvas.drawCircle(
            color = blue.copy(alpha = 0.18f),
            radius = s * 0.48f,
            center = canvas.center
        )
        canvas.drawCircle(
            color = blue,
            radius = s * 0.39f,
            center = canvas.center
        )
        canvas.drawCircle(
            color = Color(0xD6081224),
            radius = s * 0.30f,
            center = canvas.center
        )

        // Tick ends are fractions of width and height, not of s, so on a non-square canvas the
        // ticks move apart while the circles keep their size.
        canvas.drawLine(
            color = blue,
            start = Offset(canvas.size.width * 0.24f, canvas.size.height * 0.52f),
            end = Offset(canvas.size.width * 0.16f, canvas.size.height * 0.52f),
            strokeWidth = s * 0.055f
        )
        canvas.drawLine(
            color = blue,
            start = Offset(canvas.size.width * 0.76f, canvas.size.height * 0.52f),
            end = Offset(canvas.size.width * 0.84f, canvas.size.height * 0.52f),
            strokeWidth = s * 0.055f
        )
        canvas.drawLine(
            color = blue,
            start = Offset(canvas.size.width * 0.50f, canvas.size.height * 0.24f),
            end = Offset(canvas.size.width * 0.50f, canvas.size.height * 0.16f),
            strokeWidth = s * 0.055f
        )

        canvas.drawCircle(
            color = blue,
            radius = s * 0.07f,
            center = canvas.center
        )
        // The hand runs from the centre to 66% of the width and 36% of the height, and its stroke
        // is wider than the hub's diameter.
        canvas.drawLine(
            color = blue,
            start = canvas.center,
            end = Offset(canvas.size.width * 0.66f, canvas.size.height * 0.36f),
            strokeWidth = s * 0.10f
        )
    }
}
