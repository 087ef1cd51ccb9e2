/*
 * Draws a destination marker into any DrawScope: a translucent blue teardrop pin, then a white
 * flagpole, then a white pennant, painted in that order so the pole and flag sit on top of the
 * pin. Every coordinate is a fraction of the canvas width or height, so the icon scales to
 * whatever size it is drawn at.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object DestinationFlagDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val blue = DriverBlue

        // The two curves meet at the top centre, 10% down, and at the tip, 94% down, and mirror
        // each other around the centre line, so the pin is symmetric. On a 100x100 canvas the tip
        // is at (50, 94).
        val pinPath = Path().apply {
            moveTo(canvas.size.width * 0.5f, canvas.size.height * 0.94f)
            cubicTo(
                canvas.size.width * 0.18f,
                canvas.size.height * 0.58f,
                canvas.size.width * 0.14f,
                canvas.size.height * 0.24f,
                canvas.size.width * 0.5f,
                canvas.size.height * 0.10f,
            )
            cubicTo(
                canvas.size.width * 0.86f,
                canvas.size.height * 0.24f,
                canvas.size.width * 0.82f,
                canvas.size.height * 0.58f,
                canvas.size.width * 0.5f,
                canvas.size.height * 0.94f,
            )
            close()
        }
        canvas.drawPath(path = pinPath, color = blue.copy(alpha = 0.22f))

        val flagX = canvas.size.width * 0.42f
        // The stroke width comes from minDimension, so a 200x100 canvas gives a 7px pole.
        canvas.drawLine(
            color = DriverWhite.copy(alpha = 0.92f),
            start = Offset(flagX, canvas.size.height * 0.30f),
            end = Offset(flagX, canvas.size.height * 0.62f),
            strokeWidth = canvas.size.minDimension * 0.07f,
        )

        // The pennant is 13% of the height tall at both ends and slopes down by 5% of the height
        // between the pole and 66% of the width.
        val flagPath = Path().apply {
            moveTo(flagX, canvas.size.height * 0.30f)
            lineTo(canvas.size.width * 0.66f, canvas.size.height * 0.35f)
            lineTo(canvas.size.width * 0.66f, canvas.size.height * 0.48f)
            lineTo(flagX, canvas.size.height * 0.43f)
            close()
        }
        canvas.drawPath(path = flagPath, color = DriverWhite.copy(alpha = 0.94f))
    }
}
