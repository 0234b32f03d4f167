/*
 * Builds a Viaje from a JSON object. desdeJson turns each entry of "eventos" into a Parada with
 * its own Foto list, then reads the trip fields and share flags, and passes each "personas" entry
 * to Persona.desdeJson. Optional text fields become null when they are blank or the literal text
 * "null". puedeEstarEnCurso checks the end date against today.
 */
package com.cyvizo.memoviaje

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

data class Viaje(
    val id: String,
    val nombre: String,
    val destino: String,
    val diario: String?,
    val paradas: List<Parada>,
    // Foto de portada: URL, o null si no tiene.
    val portada: String?,
    // Fechas del viaje (opcionales).
    val fechaInicio: String?,
    val fechaFin: String?,
    val shareToken: String?,
    val compartirDiario: Boolean,
    val compartirMapa: Boolean,
    val compartirFotos: Boolean,
    val shareCaduca: String?,
    val personas: List<Persona>
) {
    // Un viaje puede estar "en curso" mientras su fecha de fin no haya pasado.
    fun puedeEstarEnCurso(): Boolean {
        val fin = fechaFin ?: return true  // sin fin → en curso
        // Compares the first ten characters of fechaFin with today's ISO date as plain strings.
        // This ordering holds only for zero-padded yyyy-MM-dd dates, e.g. "2025-08-15T20:00" gives
        // "2025-08-15" >= "2025-08-10", which is true. An end date equal to today still counts.
        return fin.take(10) >= LocalDate.now().toString()
    }

    companion object {
        fun desdeJson(o: JSONObject): Viaje {
            // A missing "eventos" array yields an empty paradas list. An entry that is not an
            // object makes getJSONObject throw.
            val eventos = o.optJSONArray("eventos") ?: JSONArray()
            val paradas = (0 until eventos.length()).map { i ->
                val p = eventos.getJSONObject(i)
                val fotosArr = p.optJSONArray("fotos") ?: JSONArray()
                // id is required, so getString throws JSONException if it is absent. lat and lon
                // are null when the key is missing or JSON null, so optDouble never returns NaN
                // here. lugar, fuente and nota default to "".
                Parada(
                    id = p.getString("id"),
                    lugar = p.optString("lugar", ""),
                    horaInicio = p.optString("horaInicio").takeIf { it.isNotBlank() && it != "null" },
                    horaFin = p.optString("horaFin").takeIf { it.isNotBlank() && it != "null" },
                    fuente = p.optString("fuente", ""),
                    lat = if (p.isNull("lat")) null else p.optDouble("lat"),
                    lon = if (p.isNull("lon")) null else p.optDouble("lon"),
                    nota = p.optString("nota", ""),
                    fotos = (0 until fotosArr.length()).map { j ->
                        val f = fotosArr.getJSONObject(j)
                        // The photo id defaults to "", while url, miniatura and fecha become null
                        // when empty.
                        Foto(
                            id = f.optString("id", ""),
                            url = f.optString("url").takeIf { it.isNotBlank() && it != "null" },
                            miniatura = f.optString("miniatura").takeIf { it.isNotBlank() && it != "null" },
                            fecha = f.optString("fecha").takeIf { it.isNotBlank() && it != "null" }
                        )
                    }
                )
            }
            // When "compartir" is absent, all three share flags default to true. A key missing
            // inside it also defaults to true.
            val compartir: JSONObject? = o.optJSONObject("compartir")
            // Only id is required. nombre and destino fall back to "", and a missing "personas"
            // array gives an empty list.
            return Viaje(
                id = o.getString("id"),
                nombre = o.optString("nombre"),
                destino = o.optString("destino"),
                diario = o.optString("diario").takeIf { it.isNotBlank() && it != "null" },
                paradas = paradas,
                portada = o.optString("portada").takeIf { it.isNotBlank() && it != "null" },
                fechaInicio = o.optString("fechaInicio").takeIf { it.isNotBlank() && it != "null" },
                fechaFin = o.optString("fechaFin").takeIf { it.isNotBlank() && it != "null" },
                shareToken = o.optString("shareToken").takeIf { it.isNotBlank() && it != "null" },
                compartirDiario = compartir?.optBoolean("diario", true) ?: true,
                compartirMapa = compartir?.optBoolean("mapa", true) ?: true,
                compartirFotos = compartir?.optBoolean("fotos", true) ?: true,
                shareCaduca = o.optString("shareCaduca").takeIf { it.isNotBlank() && it != "null" },
                personas = o.optJSONArray("personas")?.let { arr ->
                    (0 until arr.length()).map { i -> Persona.desdeJson(arr.getJSONObject(i)) }
                } ?: emptyList()
            )
        }
    }
}
