/*
 * Gives every screen the same themed, scrolling column: a theme copy recolors surfaces and their
 * text, and the column adds background, insets, scroll and padding.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** La página en la que pintan las pantallas: fondo oscuro, textos en crema y desplazamiento vertical. */
@Composable
fun Pagina(contenido: @Composable ColumnScope.() -> Unit) {
    // Only the surface colors change, so the rest of the inherited scheme stays as it was for
    // child components.
    MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(surface = Carbon, onSurface = Crema, onSurfaceVariant = Crema2)) {
        // The background comes before the insets padding, so Carbon also fills behind the system
        // bars, and the scroll sits inside the insets.
        Column(
            Modifier.fillMaxSize().background(Carbon).windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            content = contenido,
        )
    }
}
