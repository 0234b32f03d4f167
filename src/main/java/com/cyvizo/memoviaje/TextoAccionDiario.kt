/*
 * Labels a row action for the trip diary based on the current diary text.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TextoAccionDiario(diario: MutableState<String>) {
    // Whitespace-only text also counts as blank.
    Text(if (diario.value.isBlank()) "Escribir el diario" else "Rehacer el diario")
}
