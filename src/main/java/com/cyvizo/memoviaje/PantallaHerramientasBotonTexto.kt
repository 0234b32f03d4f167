/*
 * Label for the update-check button. It shows a waiting text while buscando is true and the action
 * text otherwise.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PantallaHerramientasBotonTexto(buscando: MutableState<Boolean>) {
    Text(if (buscando.value) "Comprobando…" else "Buscar actualización")
}
