/*
 * Shows a looping row of bullets whose count is driven by an infinite Int animation.
 */
package com.cyvizo.memoviaje

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.VectorConverter
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

/** Tres puntos que van apareciendo: el botón está trabajando. */
@Composable
fun LoadingDots(color: Color) {
    // The count climbs from 1 toward 4 across each 900 ms linear cycle, then starts again from 1.
    // Each change recomposes the Text below with that many bullets.
    val puntos by rememberInfiniteTransition(label = "puntos")
        .animateValue(1, 4, Int.VectorConverter, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "puntos")
    Text("•".repeat(puntos), color = color)
}
