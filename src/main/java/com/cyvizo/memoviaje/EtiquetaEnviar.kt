/*
 * Renders the send label in the Tinta colour, showing in-progress wording while a send is under
 * way.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.EtiquetaEnviar(enviando: MutableState<Boolean>) {
    Text(if (enviando.value) "Enviando…" else "Enviar", color = Tinta)
}
