package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

/** Pide a la Api el nombre de las paradas del viaje y guarda el viaje que devuelve. */
suspend fun nombrarParadasEnViaje(
    viajeId: String, ocupado: MutableState<Boolean>,
    viaje: MutableState<Viaje?>, error: MutableState<String>
) {
    ocupado.value = true
    try {
        viaje.value = Api.nombrarParadas(viajeId)
    } catch (e: Exception) {
        error.value = e.message ?: "Error"
    } finally {
        // Runs on success and failure, so the busy flag never stays set; failures leave viaje
        // unchanged.
        ocupado.value = false
    }
}
