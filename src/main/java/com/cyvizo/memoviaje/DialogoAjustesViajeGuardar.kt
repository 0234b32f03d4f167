package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Guarda los ajustes del viaje y devuelve el viaje actualizado. */
class DialogoAjustesViajeGuardar(
    private val viajeId: String,
    private val alGuardado: (Viaje) -> Unit,
    private val guardando: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val nombre: MutableState<String>,
    private val destino: MutableState<String>,
    private val fechaInicio: MutableState<String>,
    private val fechaFin: MutableState<String>,
    private val personasElegidas: MutableState<Set<String>>
) {
    /**
     * Clears the previous error and marks saving first, so the button shows progress and no stale
     * message stays up during the request.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        guardando.value = true
        error.value = ""
        try {
            val nombreLimpio = nombre.value.trim()
            val destinoLimpio = destino.value.trim()
            // Blank dates are sent as null rather than as empty strings.
            val inicio = fechaInicio.value.trim().ifBlank { null }
            val fin = fechaFin.value.trim().ifBlank { null }
            Api.actualizarViaje(viajeId, nombreLimpio, destinoLimpio, inicio, fin)
            // Las personas van aparte: si la lista no se guarda no se tumba el resto de ajustes.
            runCatching { Api.ponerPersonas(viajeId, personasElegidas.value.toList()) }
            alGuardado(Api.obtenerViaje(viajeId))
        } catch (e: Exception) {
            // Only a failure drops saving back to false, so the label returns to "Guardar" and the
            // user can retry.
            error.value = e.message ?: "No se ha podido guardar"
            guardando.value = false
        }
    }
}
