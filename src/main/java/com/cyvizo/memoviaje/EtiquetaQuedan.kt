/*
 * Renders the label for uploading only the best photos, with the given count appended.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EtiquetaQuedan(quedan: Int) {
    Text("Subir solo las mejores ($quedan)", color = Tinta)
}
