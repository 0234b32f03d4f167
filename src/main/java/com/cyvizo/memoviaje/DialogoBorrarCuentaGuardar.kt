/*
 * Sends the typed password to Api.borrarCuenta and calls alBorrado only if that call returns
 * without throwing.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Borra la cuenta con la contraseña dada (→ Api.borrarCuenta). */
class DialogoBorrarCuentaGuardar(
    private val alBorrado: () -> Unit,
    private val pass: MutableState<String>,
    private val error: MutableState<String>,
    private val borrando: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            Api.borrarCuenta(pass.value)
            alBorrado()
        } catch (e: Exception) {
            error.value = e.message ?: "No se ha podido borrar"
            // Only the failure path clears borrando, and setting it to true is left to the caller.
            borrando.value = false
        }
    }
}
