package com.cyvizo.memoviaje

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente de la API del servidor. Todo son peticiones HTTP con un JSON opcional;
 * la cookie de sesión se guarda en las preferencias y se recupera al iniciar.
 */
object Api {

    /** Raíz del servidor. */
    internal val base: String = System.getProperty("memoviaje.api") ?: BuildConfig.API_BASE

    private const val PREFS = "memoviaje"
    private const val CLAVE_COOKIE = "cookie_sesion"

    private var contexto: Context? = null
    /** Usuario de la sesión, recordado tal cual nos llega del servidor; las pantallas que lo leen se redibujan al cambiar. */
    var usuarioActual: Usuario? by mutableStateOf(null)
        private set
    /** La cookie de sesión; viaja en cada petición. */
    internal var cookie: String? = null

    /** Guarda el contexto de la aplicación y recupera la cookie de sesión guardada. */
    fun iniciar(ctx: Context) {
        contexto = ctx.applicationContext
        cookie = prefs()?.getString(CLAVE_COOKIE, null)
    }

    private fun prefs(): SharedPreferences? = contexto?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun guardarCookie(valor: String?) {
        cookie = valor
        prefs()?.edit()?.apply {
            if (valor == null) remove(CLAVE_COOKIE) else putString(CLAVE_COOKIE, valor)
        }?.apply()
    }

    val haySesion: Boolean get() = cookie != null

    /** Convierte una ruta del servidor en URL absoluta; las http y data: se quedan tal cual. */
    fun urlAbsoluta(ruta: String?): String? {
        if (ruta.isNullOrBlank()) return null
        if (ruta.startsWith("http") || ruta.startsWith("data:")) return ruta
        return "${base.trimEnd(*charArrayOf())}/${ruta.trimStart(*charArrayOf())}"
    }

    // ---------- peticiones ----------

    /** Hace la petición y devuelve el texto crudo de la respuesta. */
    private suspend fun peticionTexto(ruta: String, metodo: String, cuerpo: JSONObject?): String =
        withContext(Dispatchers.IO) {
            val conexion = URL("$base/api$ruta").openConnection() as HttpURLConnection
            try {
                conexion.requestMethod = metodo
                cookie?.let { conexion.setRequestProperty("Cookie", it) }
                if (cuerpo != null) {
                    conexion.doOutput = true
                    conexion.setRequestProperty("Content-Type", "application/json")
                    conexion.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
                }
                val codigo = conexion.responseCode
                // El servidor puede renovar la sesión en cualquier respuesta.
                conexion.getHeaderField("Set-Cookie")?.let { guardarCookie(it.substringBefore(';')) }
                val ok = codigo in 200..299
                val texto = (if (ok) conexion.inputStream else conexion.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (!ok) {
                    val motivo = runCatching { JSONObject(texto).optString("error") }.getOrDefault("")
                    throw Exception(motivo.ifBlank { "error $codigo" })
                }
                texto
            } finally {
                conexion.disconnect()
            }
        }

    /** Petición que devuelve un objeto JSON suelto. */
    private suspend fun peticion(ruta: String, metodo: String, cuerpo: JSONObject?): JSONObject {
        val texto = com.cyvizo.memoviaje.peticionTexto(ruta, cuerpo, metodo)
        return if (texto.isBlank()) JSONObject() else JSONObject(texto)
    }

    /** Petición que devuelve una lista de objetos JSON. */
    private suspend fun peticionArray(ruta: String, metodo: String, cuerpo: JSONObject?): JSONArray {
        val texto = com.cyvizo.memoviaje.peticionTexto(ruta, cuerpo, metodo)
        return if (texto.isBlank()) JSONArray() else JSONArray(texto)
    }

    private fun recordar(u: Usuario): Usuario { usuarioActual = u; return u }

    // ---------- acceso ----------

    /** Crea la cuenta y recuerda el usuario. */
    suspend fun registro(email: String, pass: String, nombre: String): Usuario =
        recordar(Usuario.desdeJson(peticion("/acceso/registro", "POST",
            JSONObject().put("email", email).put("pass", pass).put("nombre", nombre))))

    /** Entra con estas credenciales y recuerda el usuario. */
    suspend fun entrar(email: String, pass: String): Usuario =
        recordar(Usuario.desdeJson(peticion("/acceso/entrar", "POST",
            JSONObject().put("email", email).put("pass", pass))))

    /** Pide el usuario de la sesión actual. */
    suspend fun yo(): Usuario =
        recordar(Usuario.desdeJson(peticion("/acceso/yo", "GET", null)))

    /** Cierra sesión aunque falle la petición: limpiamos la cookie pase lo que pase. */
    suspend fun salir() {
        runCatching { peticion("/acceso/salir", "POST", JSONObject()) }
        guardarCookie(null)
        usuarioActual = null
    }

    // ---------- viajes ----------

    /** Mis viajes, en resumen. */
    suspend fun listarViajes(): List<ResumenViaje> {
        val a = peticionArray("/viajes", "GET", null)
        return (0 until a.length()).map { ResumenViaje.desdeJson(a.getJSONObject(it)) }
    }

    /** Crea el viaje y, si hay elegidos, lo marca con ellos. */
    suspend fun crearViaje(
        nombre: String, destino: String,
        fechaInicio: String? = null, fechaFin: String? = null,
        personaIds: List<String> = emptyList(),
        extensionBorradorDias: Int = 0,
    ): Viaje {
        val cuerpo = JSONObject()
            .put("nombre", nombre)
            .put("destino", destino)
            .put("fechaInicio", fechaInicio ?: JSONObject.NULL)
            .put("fechaFin", fechaFin ?: JSONObject.NULL)
            .put("extensionBorradorDias", extensionBorradorDias)
        val viaje = Viaje.desdeJson(peticion("/viajes", "POST", cuerpo))
        // Si los elegidos fallan, el viaje ya existe: no tiramos abajo la creación.
        if (personaIds.isNotEmpty()) runCatching { ponerPersonas(viaje.id, personaIds) }
        return viaje
    }

    /** Actualiza nombre, destino y fechas de un viaje. */
    suspend fun actualizarViaje(id: String, nombre: String, destino: String, fechaInicio: String?, fechaFin: String?): Viaje =
        Viaje.desdeJson(peticion("/viajes/$id", "PUT", JSONObject()
            .put("nombre", nombre).put("destino", destino)
            .put("fechaInicio", fechaInicio ?: JSONObject.NULL)
            .put("fechaFin", fechaFin ?: JSONObject.NULL)))

    suspend fun obtenerViaje(id: String): Viaje =
        Viaje.desdeJson(peticion("/viajes/$id", "GET", null))

    /** Importa un bloque entero de fotos en una sola petición. */
    suspend fun importar(viajeId: String, fotos: List<FotoLeida>): Viaje {
        val arr = JSONArray()
        for (f in fotos) {
            arr.put(JSONObject().apply {
                put("assetLocalIdentifier", f.id)
                put("fecha", f.fechaIso ?: JSONObject.NULL)
                f.lat?.let { put("lat", it) }
                f.lon?.let { put("lon", it) }
                f.miniatura?.let { put("miniatura", it) }
            })
        }
        return Viaje.desdeJson(peticion("/viajes/$viajeId/importar", "POST", JSONObject().put("fotos", arr)))
    }

    suspend fun nombrarParadas(viajeId: String): Viaje =
        Viaje.desdeJson(peticion("/viajes/$viajeId/nombrar", "POST", JSONObject()))

    suspend fun renombrarParada(viajeId: String, eventoId: String, lugar: String): Viaje =
        Viaje.desdeJson(peticion("/viajes/$viajeId/eventos/$eventoId", "PUT", JSONObject().put("lugar", lugar)))

    suspend fun editarNotaParada(viajeId: String, eventoId: String, nota: String): Viaje =
        Viaje.desdeJson(peticion("/viajes/$viajeId/eventos/$eventoId", "PUT", JSONObject().put("nota", nota)))

    suspend fun corregirUbicacionParada(viajeId: String, eventoId: String, lat: Double, lon: Double): Viaje =
        Viaje.desdeJson(peticion("/viajes/$viajeId/eventos/$eventoId", "PUT", JSONObject().put("lat", lat).put("lon", lon)))

    suspend fun borrarParada(viajeId: String, eventoId: String): Viaje =
        Viaje.desdeJson(peticion("/viajes/$viajeId/eventos/$eventoId", "DELETE", null))

    /** Manda el nuevo orden de las paradas por sus ids. */
    suspend fun reordenarParadas(viajeId: String, orden: List<String>): Viaje {
        val arr = JSONArray(); orden.forEach { arr.put(it) }
        return Viaje.desdeJson(peticion("/viajes/$viajeId/reordenar", "POST", JSONObject().put("orden", arr)))
    }

    suspend fun generarDiario(viajeId: String): String =
        peticion("/viajes/$viajeId/diario", "POST", JSONObject()).optString("diario")

    suspend fun guardarDiario(viajeId: String, texto: String): String =
        peticion("/viajes/$viajeId/diario", "PUT", JSONObject().put("texto", texto)).optString("diario")

    suspend fun personas(): List<Persona> {
        val a = peticionArray("/personas", "GET", null)
        return (0 until a.length()).map { Persona.desdeJson(a.getJSONObject(it)) }
    }

    suspend fun crearPersona(nombre: String, relacion: String): Persona =
        Persona.desdeJson(peticion("/personas", "POST",
            JSONObject().put("nombre", nombre).put("relacion", relacion)))

    /** Marca quiénes viajan y devuelve esa lista ya guardada. */
    suspend fun ponerPersonas(viajeId: String, ids: List<String>): List<Persona> {
        val arr = JSONArray(); ids.forEach { arr.put(it) }
        val a = peticionArray("/viajes/$viajeId/personas", "PUT", JSONObject().put("personas", arr))
        return (0 until a.length()).map { Persona.desdeJson(a.getJSONObject(it)) }
    }

    // ---------- compartir ----------

    /** Crea el enlace con estas opciones y devuelve su URL entera, lista para compartir. */
    suspend fun compartir(
        viajeId: String,
        diario: Boolean, mapa: Boolean, fotos: Boolean, dias: Int?,
    ): String {
        val opciones = JSONObject()
            .put("diario", diario).put("mapa", mapa).put("fotos", fotos)
            .put("dias", dias ?: JSONObject.NULL)
        val ruta = peticion("/viajes/$viajeId/compartir", "POST", JSONObject().put("opciones", opciones)).optString("ruta")
        return base + ruta          // el servidor la manda relativa
    }

    suspend fun revocarCompartir(viajeId: String) {
        peticion("/viajes/$viajeId/compartir", "DELETE", null)
    }

    suspend fun aperturasDe(viajeId: String): Aperturas =
        Aperturas.desdeJson(peticion("/viajes/$viajeId/aperturas", "GET", null))

    /** Baja un archivo del servidor a partir de su ruta. */
    suspend fun descargar(ruta: String): ByteArray =
        withContext(Dispatchers.IO) {
            val conexion = URL("$base/api$ruta").openConnection() as HttpURLConnection
            try {
                cookie?.let { conexion.setRequestProperty("Cookie", it) }
                val codigo = conexion.responseCode
                if (codigo !in 200..299) throw Exception("error $codigo")
                conexion.inputStream.use { it.readBytes() }
            } finally {
                conexion.disconnect()
            }
        }

    /** Baja un archivo a partir de su URL completa. */
    suspend fun descargarUrl(url: String): ByteArray =
        withContext(Dispatchers.IO) {
            val conexion = URL(url).openConnection() as HttpURLConnection
            try {
                val codigo = conexion.responseCode
                if (codigo !in 200..299) throw Exception("error $codigo")
                conexion.inputStream.use { it.readBytes() }
            } finally {
                conexion.disconnect()
            }
        }

    // ---------- preguntas ----------

    /** Las preguntas pendientes del viaje. */
    suspend fun preguntas(viajeId: String): List<Pregunta> {
        val r = peticion("/viajes/$viajeId/preguntas", "GET", null)
        val a = r.optJSONArray("preguntas") ?: JSONArray()
        return (0 until a.length()).map { Pregunta.desdeJson(a.getJSONObject(it)) }
    }

    /** Responde una pregunta, ligada a su evento y a su "desde". */
    suspend fun responder(viajeId: String, p: Pregunta, respuesta: String): Viaje =
        Viaje.desdeJson(peticion("/viajes/$viajeId/preguntas", "POST", JSONObject()
            .put("eventoId", p.eventoId ?: JSONObject.NULL)
            .put("desde", p.desde ?: JSONObject.NULL)
            .put("respuesta", respuesta)))

    // ---------- la ruta grabada ----------

    /** Envía los puntos de la ruta grabada. */
    suspend fun enviarRuta(viajeId: String, puntos: JSONArray) {
        peticion("/viajes/$viajeId/ruta", "POST", JSONObject().put("fotos", puntos))
    }

    // ---------- gestión de cuenta ----------

    suspend fun borrarViaje(viajeId: String) {
        peticion("/viajes/$viajeId", "DELETE", null)
    }

    /** Borra la cuenta (pide la contraseña) y cierra la sesión. */
    suspend fun borrarCuenta(pass: String) {
        peticion("/acceso/borrar-cuenta", "POST", JSONObject().put("pass", pass))
        guardarCookie(null)
        usuarioActual = null
    }

    // ---------- versión y lugar ----------

    /** La última versión publicada y dónde bajar su APK; null si falla. */
    suspend fun versionPublicada(): VersionApp? = runCatching {
        val r = peticion("/version", "GET", null)
        VersionApp(
            r.optInt("versionCode"),
            r.optString("versionName"),
            base + r.optString("apk"),
            r.optString("notas").takeIf { it.isNotBlank() },
        )
    }.getOrNull()

    /** El nombre del lugar de un punto. Si el servidor no lo sabe o falla, null. */
    suspend fun nombreDeLugar(lat: Double, lon: Double): String? = runCatching {
        peticion("/lugar?lat=$lat&lon=$lon", "GET", null).optString("lugar").takeIf { it.isNotBlank() }
    }.getOrNull()

    // ---------- feedback ----------

    /** Manda un informe de fallo al servidor. */
    suspend fun enviarFallo(mensaje: String, pantalla: String) {
        peticion("/feedback", "POST", JSONObject()
            .put("mensaje", mensaje).put("pantalla", pantalla).put("cliente", "android"))
    }

    // ---------- tarjetas ----------

    /** Una tarjeta renderizada: número, título y URL de descarga. */
    data class Tarjeta(val n: Int, val titulo: String, val url: String)

    suspend fun pedirTarjetas(
        viajeId: String,
        dia: String? = null,
        alAvanzar: (String) -> Unit = {},
    ): List<Tarjeta> {
        val r = encargarPieza(viajeId, "reel", dia, "reel", alAvanzar)
        val trabajo = r.getString("trabajo")
        val k = r.optString("clave")
        val a = r.optJSONArray("tarjetas") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            val n = o.getInt("")
            val t = o.optString("titulo").ifBlank { "Tarjeta $n" }
            Tarjeta(n, t, "${base.trimEnd(*charArrayOf())}/api/render/$trabajo/tarjeta/$n$k")
        }
    }

    /** Baja una tarjeta a partir de su URL completa. */
    suspend fun descargarTarjeta(url: String): ByteArray = com.cyvizo.memoviaje.descargarUrl(url)

    // ---------- las piezas: vídeo, tarjetas y portada ----------

    /** Pone una foto como portada del viaje. */
    suspend fun ponerPortada(viajeId: String, foto: String, dia: String? = null) {
        val cuerpo = JSONObject().put("foto", foto)
        dia?.let { cuerpo.put("", it) }
        peticion("/viajes/$viajeId/portada", "PUT", cuerpo)
    }

    /** Encarga el vídeo, espera a que esté listo y lo descarga. */
    suspend fun pedirVideo(
        viajeId: String,
        dia: String? = null,
        formato: String = "reel",
        alAvanzar: (String) -> Unit = {},
    ): ByteArray {
        val trabajo = encargarPieza(viajeId, "video", dia, formato, alAvanzar).getString("trabajo")
        alAvanzar("Descargando…")
        return com.cyvizo.memoviaje.descargar("/render/$trabajo/archivo")
    }

    /**
     * Las piezas se montan en el servidor como renders asíncronos: se encarga
     * la pieza y se consulta su estado cada 3 segundos hasta que está lista,
     * avisando del progreso por alAvanzar.
     */
    suspend fun encargarPieza(
        viajeId: String, pieza: String, dia: String? = null,
        formato: String = "reel",
        alAvanzar: (String) -> Unit = {},
    ): JSONObject {
        alAvanzar("Encargando…")
        val cuerpo = JSONObject().put("formato", formato)
        dia?.let { cuerpo.put("", it) }
        val trabajo = peticion("/viajes/$viajeId/$pieza", "POST", cuerpo).getString("trabajo")
        // Como mucho 240 consultas de 3 segundos.
        var vueltas = 0
        while (vueltas < 240) {
            delay(3000)
            val estado = peticion("/render/$trabajo", "GET", null)
            if (estado.optString("estado") == "listo") return estado.put("trabajo", trabajo)
            if (estado.optString("estado") == "error")
                throw Exception(estado.optString("error").ifBlank { "el render ha fallado" })
            alAvanzar("Preparando… ${vueltas * 3}")
            vueltas++
        }
        throw Exception("está tardando demasiado; vuelve a intentarlo en un rato")
    }
}
