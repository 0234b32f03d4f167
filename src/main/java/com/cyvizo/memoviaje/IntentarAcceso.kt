/*
 * Registers or signs in according to the registration flag, calling alEntrar on success and
 * showing the error message on failure.
 */
package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

internal suspend fun intentarAcceso(
    alEntrar: () -> Unit,
    ocupado: MutableState<Boolean>,
    error: MutableState<String>,
    registro: MutableState<Boolean>,
    email: MutableState<String>,
    pass: MutableState<String>,
    nombre: MutableState<String>,
) {
    ocupado.value = true
    error.value = ""
    try {
        // The password passes untrimmed, while email and name are trimmed.
        if (registro.value) Api.registro(email.value.trim(), pass.value, nombre.value.trim())
        else Api.entrar(email.value.trim(), pass.value)
        alEntrar()
    } catch (e: Exception) {
        error.value = e.message ?: "No se ha podido entrar"
    } finally {
        // Busy clears whether the call succeeded or threw.
        ocupado.value = false
    }
}
