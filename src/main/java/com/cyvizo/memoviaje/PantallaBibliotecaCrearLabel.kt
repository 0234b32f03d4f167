/*
 * Renders the create-trip button label inside a row, showing a busy text while creandoViaje is
 * true.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.pantallaBibliotecaCrearLabel(creandoViaje: MutableState<Boolean>) {
    Text(if (creandoViaje.value) "Creando…" else "Crear viaje")
}
