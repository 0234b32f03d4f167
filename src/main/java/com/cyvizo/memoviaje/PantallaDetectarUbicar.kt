package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pone nombre al lugar de cada candidato: lee unas pocas de sus fotos y pregunta al servidor
 * por la primera que tiene coordenadas. Cada nombre entra en lugares con el índice del candidato.
 */
internal suspend fun pantallaDetectarUbicar(
    contexto: Context,
    lugares: MutableState<Map<Int, String>>,
    candidatos: List<ViajeCandidato>
) {
    candidatos.forEachIndexed { i, candidato ->
        val muestra = withContext(Dispatchers.IO) { Galeria.muestraParaUbicar(contexto, candidato) }
        val punto = muestra.firstOrNull { it.tieneGps } ?: return@forEachIndexed
        val nombre = Api.nombreDeLugar(punto.lat!!, punto.lon!!) ?: return@forEachIndexed
        lugares.value = lugares.value + (i to nombre)
    }
}
