/*
 * Supplies the label of the Delete button as a RowScope lambda and shows a busy label while
 * borrando is true.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DialogoEditarParadaTextoBorrar(private val borrando: MutableState<Boolean>) : @Composable() (RowScope) -> Unit {
    @Composable
    override fun invoke(fila: RowScope) {
        Text(if (borrando.value) "Borrando…" else "Borrar", color = Tinta)
    }
}
