package com.cyvizo.memoviaje

import android.content.Context

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/**
 * Exporta el viaje con el estado «Preparando…» puesto y lo entrega para
 * compartir. «etiqueta» es lo que cuenta el estado; «formato» lo que se
 * pide al exportador.
 */
internal suspend fun exportarConProgreso(etiqueta: String, contexto: Context, viajeId: String, formato: String,
                                        ocupado: MutableState<Boolean>, estado: MutableState<String>,
                                        error: MutableState<String>, viaje: MutableState<Viaje?>) {
  // error is cleared first so a message from an earlier attempt doesn't linger; finally always
  // resets ocupado and estado, even when exporting fails.
  ocupado.value = true; estado.value = "Preparando $etiqueta…"; error.value = ""
  try { Exportador.exportarYCompartir(contexto, viajeId, formato, viaje.value?.nombre ?: "viaje") }
  catch (e: CancellationException) { throw e }
  catch (e: Exception) { error.value = e.message ?: "No se ha podido exportar" }
  finally { ocupado.value = false; estado.value = "" }
}
