/*
 * Draws a screen heading as one or two Text lines in the cream colors, with bottom padding
 * separating title, subtitle and the content that follows.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Título de una pantalla con su subtítulo opcional. */
@Composable
fun Cabecera(titulo: String, subtitulo: String? = null) {
    Text(titulo, color = Crema, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 4.dp))
    // With a null subtitle only the title is drawn, so its 4 dp padding is the only gap before the
    // content.
    if (subtitulo != null) Text(subtitulo, color = Crema2, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp))
}
