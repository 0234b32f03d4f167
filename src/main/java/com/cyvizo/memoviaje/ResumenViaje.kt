/*
 * Summary of one trip, built from a JSONObject by desdeJson.
 */
package com.cyvizo.memoviaje

import org.json.JSONObject

data class ResumenViaje(
    val id: String,
    val nombre: String,
    val destino: String,
    val estado: String,
    val numParadas: Int,
    val numFotos: Int,
    val portada: String?,
    val fechaInicio: String?,
    val fechaFin: String?,
    val kmEntreParadas: Int,
    val numPaises: Int,
    val numCiudades: Int,
) {
    companion object {
        /**
         * Only "id" is required, and getString throws JSONException when it is missing. Missing
         * text fields become empty and missing numbers become 0, while estado defaults to
         * "borrador". For portada and the dates, a blank value or the literal text "null" becomes
         * Kotlin null, so a JSON null is covered too.
         */
        fun desdeJson(o: JSONObject) = ResumenViaje(
            id = o.getString("id"),
            nombre = o.optString("nombre"),
            destino = o.optString("destino"),
            estado = o.optString("estado", "borrador"),
            numParadas = o.optInt("numParadas"),
            numFotos = o.optInt("numFotos"),
            portada = o.optString("portada").takeIf { it.isNotBlank() && it != "null" },
            fechaInicio = o.optString("fechaInicio").takeIf { it.isNotBlank() && it != "null" },
            fechaFin = o.optString("fechaFin").takeIf { it.isNotBlank() && it != "null" },
            kmEntreParadas = o.optInt("kmEntreParadas"),
            numPaises = o.optInt("numPaises"),
            numCiudades = o.optInt("numCiudades"),
        )
    }
}
