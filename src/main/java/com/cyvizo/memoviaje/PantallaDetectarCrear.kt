/*
 * Creates a trip through Api, then imports the candidate's photos in batches. Progress and errors
 * go into MutableState values the caller supplies. The trip is opened only after every batch has
 * been imported.
 */
package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState

/** Crea un viaje con nombre y lugar y le guarda las fotos del candidato. */
suspend fun crearViajeYGuardar(
  candidato: ViajeCandidato,
  lugar: String?,
  alAbrirViaje: (String) -> Unit,
  creando: MutableState<Boolean>,
  error: MutableState<String>,
  estado: MutableState<String>,
  contexto: Context,
) {
  creando.value = true
  error.value = ""
  try {
    val viaje = Api.crearViaje(candidato.nombrePropuesto(lugar), lugar.orEmpty())
    // Por tandas de 60 fotos.
    candidato.uris.chunked(60).forEachIndexed { i, tanda ->
      estado.value = "Guardando fotos… ${i * 60 + tanda.size} de ${candidato.numFotos}"
      // The status set just above already counts this batch, so 130 photos report 60, 120 and then
      // 130 of 130.
      val fotos = tanda.map { ExifLector.leer(contexto, it) }
      Api.importar(viaje.id, fotos)
    }
    estado.value = ""
    alAbrirViaje(viaje.id)
  } catch (e: Exception) {
    error.value = e.message ?: "No se ha podido crear"
    estado.value = ""
  } finally {
    creando.value = false
  }
}
