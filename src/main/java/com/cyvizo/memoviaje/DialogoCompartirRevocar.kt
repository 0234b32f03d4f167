package com.cyvizo.memoviaje

/** Anula el enlace compartido y refresca el viaje. */
internal suspend fun DialogoCompartirRevocar(
    viajeId: String,
    alActualizado: (Viaje) -> Unit,
    revocando: androidx.compose.runtime.MutableState<Boolean>,
    confirmandoRevocar: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
) {
    revocando.value = true
    try {
        Api.revocarCompartir(viajeId)
        // The confirmation closes only if both the revoke and the reload succeed.
        alActualizado(Api.obtenerViaje(viajeId))
        confirmandoRevocar.value = false
    } catch (e: Exception) {
        error.value = e.message ?: "No se ha podido anular"
    } finally {
        // Reset in finally, so a failure also re-enables the buttons.
        revocando.value = false
    }
}
