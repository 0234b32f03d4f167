/*
 * Renders the save button label, reading the shared guardando state so the text switches to
 * "Guardando…" while a save is running.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Rótulo del botón Guardar del diálogo. */
class DialogoAjustesViajeBoton(
    private val guardando: MutableState<Boolean>
) {
    @Composable
    fun Contenido(scope: RowScope) {
        Text(if (guardando.value) "Guardando…" else "Guardar")
    }
}
