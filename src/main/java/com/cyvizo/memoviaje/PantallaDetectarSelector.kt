/*
 * Runs detection on the photos the user picked and reports reading progress. It then replaces the
 * candidate list, clears earlier place names, resets afinado and starts the place lookup without
 * waiting for it. Errors are logged and shown. progreso goes back to null whether the call
 * succeeds or fails.
 */
package com.cyvizo.memoviaje

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Agrupa en viajes candidatos las fotos elegidas y después busca el nombre de sus lugares.
internal class PantallaDetectarSelector(private val elegidas: List<Uri>, private val contexto: Context, private val alcance: CoroutineScope, private val error: MutableState<String>, private val estado: MutableState<String>, private val progreso: MutableState<Float?>, private val candidatos: MutableState<List<ViajeCandidato>>, private val lugares: MutableState<Map<Int, String>>, private val afinado: MutableState<Boolean>) : suspend () -> Unit {
  override suspend operator fun invoke() {
    error.value = ""
    estado.value = "Mirando las fechas de ${elegidas.size} fotos…"
    progreso.value = 0f
    try {
        // Progress is revisadas divided by total, so 30 of 120 photos gives 0.25. A total of zero
        // reports 1 instead of dividing by zero.
        val lista = Galeria.detectarEnElegidas(contexto, elegidas) { revisadas, total -> progreso.value = if (total == 0) 1f else revisadas.toFloat() / total }
        candidatos.value = lista
        lugares.value = emptyMap()
        afinado.value = false
        estado.value = if (candidatos.value.isEmpty())
                "Esas fotos no tienen fecha, así que no puedo separarlas en viajes." else ""
        // The lookup runs as a separate coroutine, so invoke returns once the candidates are set.
        // Exceptions from the lookup are not caught by the surrounding try.
        alcance.launch {
        pantallaDetectarUbicar(contexto, lugares, candidatos.value)
      }
    } catch (e: Throwable) {
      Diagnostico.registrarError("detectar-elegidas", e)
            error.value = e.message ?: "No se han podido leer esas fotos"
    } finally {
            progreso.value = null
    }
  }
}
