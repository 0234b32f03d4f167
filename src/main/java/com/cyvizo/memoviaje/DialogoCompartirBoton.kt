/*
 * Picks the share dialog's main button label: "Guardando…" while saving, otherwise "Crear el
 * enlace" when url is null and "Actualizar" when a link already exists.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Rótulo del botón principal según esté ya compartido o no. */
class DialogoCompartirBoton(
    private val url: String?,
    private val guardando: MutableState<Boolean>
) {
    @Composable
    fun Contenido(scope: RowScope) {
        Text(
            if (guardando.value) "Guardando…"
            else if (url == null) "Crear el enlace" else "Actualizar",
            color = Tinta
        )
    }
}
