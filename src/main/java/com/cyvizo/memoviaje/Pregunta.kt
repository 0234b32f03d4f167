package com.cyvizo.memoviaje

import org.json.JSONObject

// Pregunta que deja el asistente.
data class Pregunta(
    val eventoId: String?,     // evento al que se refiere (null si no aplica a ninguno)
    val motivo: String,        // por qué pregunta
    val texto: String,         // la pregunta misma
    val desde: String?,        // origen de la pregunta, si se conoce
) {
    companion object {
        fun desdeJson(o: JSONObject): Pregunta {
            // ifBlank turns "" or whitespace-only into null, so a missing eventoId or desde reads
            // as null.
            fun vacíoANulo(s: String) = s.ifBlank { null }
            // motivo and texto stay "" when their key is missing.
            return Pregunta(
                eventoId = vacíoANulo(o.optString("eventoId")),
                motivo = o.optString("motivo"),
                texto = o.optString("texto"),
                desde = vacíoANulo(o.optString("desde")),
            )
        }
    }
}
