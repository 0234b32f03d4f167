/*
 * Requests the trip video in the selected format, shows each progress message in the status, and
 * shares the returned bytes; any failure is written to error.
 */
package com.cyvizo.memoviaje

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun pedirVideoYCompartir(viajeId: String, contexto: Context, ocupado: MutableState<Boolean>,
    formatoVideo: MutableState<String>, estado: MutableState<String>, viaje: MutableState<Viaje?>, error: MutableState<String>) {
  ocupado.value = true
  try {
    val bytes = Api.pedirVideo(viajeId, null, formatoVideo.value) { estado.value = it }
    Exportador.compartirPieza(contexto, bytes, viaje.value?.nombre ?: "viaje", "video")
    // The status is cleared here on success and in the catch on failure.
    estado.value = ""
  } catch (e: Exception) { error.value = e.message ?: "Error"; estado.value = "" } finally { ocupado.value = false }
}
