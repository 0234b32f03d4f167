/*
 * Option label shown inside a row, drawn in Tinta when elegido is true and in Crema2 otherwise.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DialogoCompartirEtiqueta(et: String, elegido: Boolean) {
    Text(
        text = et,
        color = if (elegido) Tinta else Crema2,
        style = MaterialTheme.typography.labelSmall,
    )
}
