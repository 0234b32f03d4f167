/*
 * Sends the trimmed report text for a screen, closing on success or showing the error on failure.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

internal suspend fun enviarInformeFallo(
    pantalla: String,
    alCerrar: () -> Unit,
    texto: MutableState<String>,
    error: MutableState<String>,
    enviando: MutableState<Boolean>,
) {
    try {
        Api.enviarFallo(texto.value.trim(), pantalla)
        alCerrar()
    } catch (e: Exception) {
        error.value = e.message ?: "No se ha podido enviar"
        // Only a failure re-enables sending, since success closes instead.
        enviando.value = false
    }
}
