package com.cyvizo.memoviaje

import org.json.JSONObject

/** El usuario de la sesión, tal como lo manda el servidor. */
data class Usuario(
    val id: String,
    val email: String,
    val nombre: String,
    val esFundador: Boolean,
) {
    companion object {
        fun desdeJson(o: JSONObject) = Usuario(
            id = o.optString("id"),
            email = o.optString("email"),
            nombre = o.optString("nombre"),
            esFundador = o.optBoolean("esFundador"),
        )
    }
}
