/*
 * Holds one person on the trip and builds it from a JSON object.
 */
package com.cyvizo.memoviaje

import org.json.JSONObject

// Personas del viaje.
data class Persona(
    val id: String,
    val nombre: String,
    val relacion: String,
    val avatar: String?,
) {
    companion object {
        fun desdeJson(o: JSONObject): Persona {
            // optString gives an empty string for a missing key; only avatar maps blank to null,
            // so id, nombre and relacion may stay empty.
            val vacíoANulo = { s: String ->
                if (s.isBlank()) null else s
            }
            return Persona(
                id = o.optString("id"),
                nombre = o.optString("nombre"),
                relacion = o.optString("relacion"),
                avatar = vacíoANulo(o.optString("avatar")),
            )
        }
    }
}
