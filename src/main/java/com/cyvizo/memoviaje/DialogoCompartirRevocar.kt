/*
 * Revokes a trip's share link through Api, reloads the trip and hands it to alActualizado, with
 * revocando marking the request in progress.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

/** Anula el enlace compartido y refresca el viaje. */
internal suspend fun DialogoCompartirRevocar(
    viajeId: String,
    alActualizado: (Viaje) -> Unit,
    revocando: MutableState<Boolean>,
    confirmandoRevocar: MutableState<Boolean>,
    error: MutableState<String>,
) {
    revocando.value = true
    try {
        Api.revocarCompartir(viajeId)
        alActualizado(Api.obtenerViaje(viajeId))
        // The confirmation is dismissed only on success, so a failure leaves it open with the
        // error shown.
        confirmandoRevocar.value = false
    } catch (e: Exception) {
        error.value = e.message ?: "No se ha podido anular"
    } finally {
        // Reset in finally so controls gated on revocando re-enable after both success and
        // failure.
        revocando.value = false
    }
}
