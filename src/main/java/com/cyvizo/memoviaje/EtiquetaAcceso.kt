/*
 * Renders the access button label, switching between create-account and sign-in wording by the
 * registration flag.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.EtiquetaAcceso(registro: MutableState<Boolean>) {
    Text(if (registro.value) "Crear cuenta" else "Entrar")
}
