package com.cyvizo.memoviaje

import kotlinx.coroutines.CompletableDeferred

// Propuesta de limpieza de ráfagas de fotos, a la espera de respuesta.
data class PropuestaRafagas(
    val totalFotos: Int,
    val apartadas: Int,
    val numGrupos: Int,
    val ejemplo: List<FotoLeida>,
    val elegidaId: String,                 // foto elegida de la ráfaga
    val respuesta: CompletableDeferred<Boolean>,   // se completa cuando la persona responde
)
