package com.cyvizo.memoviaje

import org.json.JSONArray
import org.json.JSONObject

/** El resumen de las aperturas de un enlace compartido. */
data class Aperturas(
    val total: Int,
    val hoy: Int,
    /** En cuántos aparatos distintos. */
    val aparatos: Int,
    val paises: List<Pair<String, Int>>,
    /** La última vez, o null si el servidor no la da. */
    val ultimaVez: String?,
    /** Y desde qué aparato. */
    val ultimoAparato: String?,
) {
    companion object {
        fun desdeJson(o: JSONObject): Aperturas {
            // A missing "paises" array gives an empty list, and entries without "pais" or "n"
            // become "" and 0.
            val paises = o.optJSONArray("paises") ?: JSONArray()
            val sitios = (0 until paises.length()).map {
                val p = paises.getJSONObject(it)
                p.optString("pais") to p.optInt("n")
            }
            val ultimas = o.optJSONArray("ultimas")
            // Only the first entry of "ultimas" is used. A missing or empty array leaves both
            // fields null, and so do blank strings.
            val ultima = ultimas?.optJSONObject(0)
            return Aperturas(
                total = o.optInt("total"),
                hoy = o.optInt("hoy"),
                aparatos = o.optInt("aparatos"),
                paises = sitios,
                ultimaVez = ultima?.optString("cuando")?.ifBlank { null },
                ultimoAparato = ultima?.optString("aparato")?.ifBlank { null },
            )
        }
    }
}
