package com.cyvizo.memoviaje

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Petición a la API que devuelve el texto de la respuesta. Guarda o borra la cookie de sesión
 * según la cabecera `Set-Cookie`.
 */
internal suspend fun peticionTexto(ruta: String, cuerpo: JSONObject? = null, metodo: String = "POST"): String = withContext(Dispatchers.IO) {
    val conn = (URL(Api.base + "/api" + ruta).openConnection() as HttpURLConnection).apply {
        this.requestMethod = metodo; connectTimeout = 15_000; readTimeout = 60_000
        instanceFollowRedirects = true
        Api.cookie?.let { setRequestProperty("Cookie", it) }
        if (cuerpo != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
    }
    try {
        // The body must be written before headerFields is read, because reading the headers sends
        // the request.
        if (cuerpo != null) conn.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
        // This runs even on error responses, and only the first mv_sesion entry counts. For
        // example, "mv_sesion=abc; Path=/" stores "mv_sesion=abc".
        // Header names are case-insensitive: some servers send "Set-cookie".
        conn.headerFields.entries.firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }?.value
            ?.firstOrNull { it.startsWith("mv_sesion=") }?.let { sc ->
            val v = sc.substringBefore(";")
            // Una cookie vacía significa que el servidor ha cerrado la sesión
            if (v.endsWith("mv_sesion=")) Api.guardarCookie(null) else Api.guardarCookie(v)
        }
        val codigo = conn.responseCode
        val texto = (if (codigo in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // This runs after the cookie step, so a 401 clears even a cookie that was just stored.
        if (codigo == 401) { Api.guardarCookie(null); throw IllegalStateException("Necesitas iniciar sesión") }
        if (codigo !in 200..299) {
            // A body that isn't JSON or has no "error" falls back to "Error <code>".
            val msg = runCatching { JSONObject(texto).optString("error") }.getOrNull()
            throw IllegalStateException(if (msg.isNullOrBlank()) "Error $codigo" else msg)
        }
        texto
    } finally { conn.disconnect() }
}
