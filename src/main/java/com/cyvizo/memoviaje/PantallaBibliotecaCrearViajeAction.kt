/*
 * Returns a suspend lambda that sends the form to Api.crearViaje, clears the form and opens the
 * new trip by id. Exceptions become text in error rather than propagating.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

private fun pantallaBibliotecaCrearViajeAction(
    nuevoNombre: MutableState<String>,
    nuevoDestino: MutableState<String>,
    nuevaFechaInicio: MutableState<String>,
    nuevaFechaFin: MutableState<String>,
    nuevasPersonas: MutableState<Set<String>>,
    creandoViaje: MutableState<Boolean>,
    error: MutableState<String>,
    alAbrirViaje: (String) -> Unit
) = (suspend {
    // Reset in finally, so it ends false after both success and failure.
    creandoViaje.value = true
    // Clears the previous message before the new attempt.
    error.value = ""
    try {
        val nombre = nuevoNombre.value.trim()
        val destino = nuevoDestino.value.trim()
        // Clearing and navigation happen only if this call returns.
        val viaje = Api.crearViaje(
            nombre = nombre,
            destino = destino,
            // Si están en blanco se envían como null.
            fechaInicio = nuevaFechaInicio.value.trim().ifBlank { null },
            fechaFin = nuevaFechaFin.value.trim().ifBlank { null },
            personaIds = nuevasPersonas.value.toList()
        )
        // Limpiar el formulario para la próxima vez.
        nuevoNombre.value = ""
        nuevoDestino.value = ""
        nuevaFechaInicio.value = ""
        nuevaFechaFin.value = ""
        nuevasPersonas.value = emptySet()
        // Abrir el viaje recién creado.
        alAbrirViaje(viaje.id)
    } catch (e: Exception) {
        // A null exception message falls back to the generic text.
        error.value = e.message ?: "Error"
    } finally {
        creandoViaje.value = false
    }
})
