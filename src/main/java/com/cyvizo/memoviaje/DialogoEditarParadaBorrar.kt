/*
 * Deletes one stop through Api as a suspend action and hands the returned trip to alBorrado; if
 * that fails, it shows the message and clears all three flags.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

internal class DialogoEditarParadaBorrar(private val alBorrado: ((Viaje) -> Unit), private val viajeId: String, private val parada: Parada, private val borrando: MutableState<Boolean>, private val error: MutableState<String>, private val confirmandoBorrado: MutableState<Boolean>) : suspend () -> Unit {
    override suspend fun invoke() {
        borrando.value = true
        try {
            val resultado = Api.borrarParada(viajeId, parada.id)
            alBorrado(resultado)
        } catch (e: Exception) {
            error.value = e.message ?: "No se ha podido borrar"
            // These flags are reset only on failure; after a successful delete they stay set.
            borrando.value = false
            confirmandoBorrado.value = false
        }
    }
}
