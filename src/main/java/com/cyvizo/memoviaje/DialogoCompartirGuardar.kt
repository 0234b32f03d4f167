/*
 * Saves the share options by sending the three toggles and the day count to Api.compartir, then
 * refetches the trip with Api.obtenerViaje and hands it to alActualizado.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Guarda las opciones de compartir (→ Api.compartir) y devuelve el viaje actualizado. */
class DialogoCompartirGuardar(
    private val viajeId: String,
    private val alActualizado: (Viaje) -> Unit,
    private val guardando: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val diario: MutableState<Boolean>,
    private val mapa: MutableState<Boolean>,
    private val fotos: MutableState<Boolean>,
    private val dias: MutableState<Int?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        guardando.value = true
        error.value = ""
        try {
            // dias may be null and is passed on unchanged.
            Api.compartir(viajeId, diario.value, mapa.value, fotos.value, dias.value)
            alActualizado(Api.obtenerViaje(viajeId))
        } catch (e: Exception) {
            error.value = e.message ?: "No se ha podido guardar"
        } finally {
            // Runs on success and failure alike, so the button always leaves the "Guardando…"
            // state.
            guardando.value = false
        }
    }
}
