/*
 * Labels the row action that looks up names for unnamed stops, with their count.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TextoBuscarNombre(sinNombre: Int) {
    // Singular only for exactly 1; zero takes the plural.
    Text(if (sinNombre == 1) "Buscar el nombre de 1 parada" else "Buscar el nombre de $sinNombre paradas")
}
