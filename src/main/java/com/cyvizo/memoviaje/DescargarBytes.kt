/*
 * Fetches a binary from an API path on the IO dispatcher, sending the stored session cookie. A 401
 * clears that cookie and throws, and any other non-2xx status throws with its code.
 */
package com.cyvizo.memoviaje

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET autenticado de un binario. */
internal suspend fun descargar(ruta: String): ByteArray = withContext(Dispatchers.IO) {
    val conn = (URL(Api.base + "/api" + ruta).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 15_000; readTimeout = 120_000
        Api.cookie?.let { setRequestProperty("Cookie", it) }
    }
    try {
        val codigo = conn.responseCode
        // The cookie is cleared before throwing, so later requests stop sending the rejected
        // session.
        if (codigo == 401) { Api.guardarCookie(null); throw IllegalStateException("Necesitas iniciar sesión") }
        if (codigo !in 200..299) throw IllegalStateException("Error $codigo")
        conn.inputStream.use { it.readBytes() }
    } finally { conn.disconnect() }
}
