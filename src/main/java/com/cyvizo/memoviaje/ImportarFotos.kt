package com.cyvizo.memoviaje

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Lee las fotos elegidas, propone apartar las repetidas de ráfagas, las sube en lotes
 * y cuenta cuántas tienen fecha y cuántas ubicación.
 */
suspend fun importarFotos(
    uris: List<Uri>,
    ocupado: MutableState<Boolean>,
    error: MutableState<String>,
    contexto: Context,
    estado: MutableState<String>,
    rafagaPendiente: MutableState<PropuestaRafagas?>,
    viajeId: String,
    viaje: MutableState<Viaje?>,
    preguntas: MutableState<List<Pregunta>>,
) {
    ocupado.value = true; error.value = ""
    // registra la memoria al entrar, con cuántas fotos
    Diagnostico.registrar("importar", "elegidas ${uris.size} fotos · ${Diagnostico.memoria()}")
    var guardadas = 0
    var apartadas = 0
    try {
        // 1. leemos la fecha y la ubicación de cada foto en local
        val todas = uris.mapIndexed { i, uri ->
            estado.value = "Leyendo tus fotos… ${i + 1} de ${uris.size}"
            ExifLector.leer(contexto, uri)
        }
        val conFecha = todas.count { it.tieneFecha }
        val conGps = todas.count { it.tieneGps }

        // 1b. Ráfagas: si hay capturas muy seguidas, se propone apartarlas y quedarse
        // con la mejor de cada grupo. El usuario decide en pantalla.
        var fotos = todas
        val rafagas = Rafagas.agrupar(todas)
        if (rafagas.isNotEmpty()) {
            // Holds indices into `todas`, not photos; every group except its best ends up here.
            val perdedores = rafagas.flatMap { g ->
                val mejor = Rafagas.mejorDelGrupo(todas, g)
                g.filter { it != mejor }
            }.toSet()
            // Las miniaturas del grupo más numeroso.
            val elegida = rafagas.maxByOrNull { it.size }!!
            val ganadora = Rafagas.mejorDelGrupo(todas, elegida)
            val decision = CompletableDeferred<Boolean>()
            rafagaPendiente.value = PropuestaRafagas(
                totalFotos = todas.size, apartadas = perdedores.size,
                numGrupos = rafagas.size,
                ejemplo = elegida.map { todas[it] }, elegidaId = todas[ganadora].id,
                respuesta = decision,
            )
            // Suspends until the on-screen proposal completes `decision`; true keeps only the best
            // photo of each burst group.
            val aceptaConservar = decision.await()
            rafagaPendiente.value = null
            if (aceptaConservar) {
                fotos = todas.filterIndexed { i, _ -> i !in perdedores }
                apartadas = perdedores.size
            }
        }

        // 2. las subimos en lotes de 12
        for (lote in fotos.chunked(12)) {
            // Shows the count before sending the batch, e.g. 30 photos show 0, 12 and 24 of 30.
            estado.value = "Guardando tus fotos… $guardadas de ${fotos.size}"
            Diagnostico.marcarEnCurso("importar $guardadas/${fotos.size} · ${Diagnostico.memoria()}")
            viaje.value = Api.importar(viajeId, lote)
            // Counted only after `Api.importar` returns, so `guardadas` never includes a batch
            // that threw.
            guardadas += lote.size
            // por lote, deja constancia de la memoria en el diagnóstico
            Diagnostico.registrar("importar", "tanda ok · $guardadas/${fotos.size} · ${Diagnostico.memoria()}")
            // libera memoria entre lotes
            System.gc()
            delay(120)   // un respiro entre lotes
        }
        Diagnostico.terminarEnCurso()
        val aviso = if (apartadas > 0) " · $apartadas repetidas de ráfagas apartadas" else ""
        estado.value = "$guardadas fotos · con fecha $conFecha · con ubicación $conGps$aviso"
        // A failure fetching questions leaves an empty list and does not fail the import.
        preguntas.value = runCatching { Api.preguntas(viajeId) }.getOrDefault(emptyList())
    } catch (e: Throwable) {
        // Cancelling the caller (e.g. leaving the screen) is not an error: it goes on up.
        if (e is CancellationException) throw e
        // traza completa al diagnóstico
        Diagnostico.registrarError("importar", e)
        // Catching Throwable also traps OutOfMemoryError, whose message reports how many photos
        // were already stored.
        error.value = if (e is OutOfMemoryError) {
            // los lotes ya subidos quedaron guardados
            "Se ha quedado sin memoria con $guardadas de ${uris.size - apartadas} fotos. Las que " +
                "entraron están guardadas: prueba a añadir el resto en varias veces."
        } else { e.message ?: "No se han podido añadir las fotos" }
    } finally {
        ocupado.value = false
        // Clears the proposal even when the wait is cancelled or fails, so the prompt is never
        // left open.
        rafagaPendiente.value = null   // si algo falla con la propuesta abierta, se cierra
    }
}
