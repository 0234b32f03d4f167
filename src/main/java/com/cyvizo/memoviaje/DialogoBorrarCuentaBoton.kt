/*
 * Shows the delete button label in Tinta, and because it reads borrando.value during composition,
 * the text switches to "Borrando…" as soon as the flag turns true.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Rótulo del botón de borrado. */
class DialogoBorrarCuentaBoton(
    private val borrando: MutableState<Boolean>
) {
    @Composable
    fun Contenido(scope: RowScope) {
        Text(
            if (borrando.value) "Borrando…" else "Borrar todo",
            color = Tinta
        )
    }
}
