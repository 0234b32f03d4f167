package com.cyvizo.memoviaje

import android.content.Context

import androidx.compose.runtime.MutableState

/** Pide el video o las tarjetas de UN dia y lo abre ya en el selector del movil.
 *  'que' es "video"; cualquier otro valor pide tarjetas. */
suspend fun pedirYCompartirDia(
    viajeId: String, que: String, dia: String, contexto: Context,
    diaEnCurso: MutableState<String?>, estadoDia: MutableState<String>,
    viaje: MutableState<Viaje?>, error: MutableState<String>
) {
    val progreso: (String) -> Unit = { s -> estadoDia.value = s }
    diaEnCurso.value = dia
    try {
        if (que == "video") {
            val bytes = Api.pedirVideo(viajeId, dia, alAvanzar = progreso)
            // Without a trip name the title falls back to "viaje dia <dia>".
            val titulo = "${viaje.value?.nombre ?: "viaje"} dia $dia"
            Exportador.compartirPieza(contexto, bytes, titulo, "video")
        } else {
            // Only the first card is shared; an empty list becomes an error with its own message.
            val primera = Api.pedirTarjetas(viajeId, dia, progreso).firstOrNull()
                ?: throw Exception("no ha salido ninguna tarjeta")
            val bytes = Api.descargarTarjeta(primera.url)
            Exportador.compartirTarjeta(contexto, bytes, viaje.value?.nombre ?: "viaje", primera.titulo)
        }
    } catch (e: Exception) {
        error.value = e.message ?: "No se ha podido"
    } finally {
        // Runs after success or failure; an empty string, not null, marks that no day is in
        // progress.
        estadoDia.value = ""; diaEnCurso.value = ""
    }
}
