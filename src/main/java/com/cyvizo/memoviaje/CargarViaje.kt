/*
 * Sets the trip's cover through Api, then reloads the trip and closes the viewer; a failure only
 * writes its message to error.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

internal suspend fun cargarViaje(
    viajeId: String,
    ruta: String,
    dia: String?,
    viaje: MutableState<Viaje?>,
    viendo: MutableState<Triple<List<Foto>, Int, String>?>,
    error: MutableState<String>,
) {
    try {
        Api.ponerPortada(viajeId, ruta, dia)
        viaje.value = Api.obtenerViaje(viajeId)
        viendo.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Error"
    }
}
