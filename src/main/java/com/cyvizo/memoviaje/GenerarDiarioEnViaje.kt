package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

/** Pide a la Api el diario del viaje y lo guarda en 'diario'. */
suspend fun generarDiarioEnViaje(
    viajeId: String, ocupado: MutableState<Boolean>,
    diario: MutableState<String>, error: MutableState<String>
) {
    ocupado.value = true
    try {
        diario.value = Api.generarDiario(viajeId)
    } catch (e: Exception) {
        error.value = e.message ?: "Error"
    } finally {
        // Clears the busy flag even on failure; a failed request leaves the previous diary text
        // untouched.
        ocupado.value = false
    }
}
