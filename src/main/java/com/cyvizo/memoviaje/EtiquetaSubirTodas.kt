/*
 * Renders the upload-all label in the Crema2 colour, showing the proposal's total photo count in
 * parentheses.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EtiquetaSubirTodas(propuesta: PropuestaRafagas) {
    Text(
        "Subirlas todas (${propuesta.totalFotos})",
        color = Crema2,
    )
}
