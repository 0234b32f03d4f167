package com.cyvizo.memoviaje

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Descarga un binario desde una URL completa, no desde una ruta de la API. */
internal suspend fun descargarUrl(url: String): ByteArray = withContext(Dispatchers.IO) {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 60_000
        // La cookie de sesión solo viaja a nuestro servidor, no a otro que venga en la URL.
        val nuestro = URL(Api.base).let { it.protocol == this.url.protocol && it.authority == this.url.authority }
        if (nuestro) Api.cookie?.let { setRequestProperty("Cookie", it) }
    }
    try {
        // Unlike descargar, a 401 here keeps the cookie and only reports the status code.
        if (conn.responseCode !in 200..299) throw IllegalStateException("Error ${conn.responseCode}")
        // The whole body is held in memory.
        conn.inputStream.use { it.readBytes() }
    } finally { conn.disconnect() }
}
