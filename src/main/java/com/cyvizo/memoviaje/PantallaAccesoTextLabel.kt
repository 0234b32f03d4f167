/*
 * Renders the row label that switches between signing in and registering, reading registro on each
 * recomposition.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.pantallaAccesoTextLabel(registro: MutableState<Boolean>) {
    Text(if (registro.value) "Ya tengo cuenta" else "Crear una cuenta nueva", color = Tinta)
}
