package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Etiqueta de un botón de opción, en tinta si está elegido y en crema si no. */
@Composable
internal fun RowScope.TextoBoton(et: String, elegido: Boolean) {
  // Only the colour depends on elegido; the label is shown as given.
  Text(et, color = if (elegido) Tinta else Crema2)
}
