/**
 * Servidor falso: ocupa el sitio del servidor de la app, que no se puede tener. Su contrato es lo
 * que la app manda y lee (Api.kt, PeticionTexto.kt, DescargarBytes.kt, DescargarUrl.kt y los
 * desdeJson de los modelos). Hace de verdad, en memoria, las cuentas, los viajes, las paradas, las
 * personas, las preguntas, los enlaces compartidos y las exportaciones. El render (vídeo,
 * tarjetas), el escritor del diario y el nombrador de lugares son sustitutos sencillos: calculan
 * su respuesta con los datos del viaje, nunca dan una respuesta fija.
 */
package com.cyvizo.memoviaje

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServidorFalso {

    /** La versión que publica GET /api/version. */
    @Volatile var versionCode = 25
    @Volatile var versionName = "1.10"

    private class Cuenta(val id: String, val email: String, val pass: String, val nombre: String) {
        fun json() = JSONObject().put("id", id).put("email", email).put("nombre", nombre)
            .put("esFundador", email.startsWith("fundador"))
    }

    private class Gente(val id: String, val dueno: String, val nombre: String, val relacion: String) {
        fun json() = JSONObject().put("id", id).put("nombre", nombre).put("relacion", relacion)
            .put("avatar", JSONObject.NULL)
    }

    private class FotoF(
        val id: String, val clave: String, val fecha: String?, val momento: OffsetDateTime?,
        val lat: Double?, val lon: Double?, val miniatura: String?,
    )

    private class ParadaF(val id: String) {
        var fotos = listOf<FotoF>(); var lat: Double? = null; var lon: Double? = null
        var lugar = ""; var nota = ""
        val inicio get() = fotos.firstNotNullOfOrNull { it.momento }
        val fin get() = fotos.lastOrNull { it.momento != null }?.momento
    }

    private class ViajeF(
        val id: String, val dueno: String, var nombre: String, var destino: String,
        var fechaInicio: String?, var fechaFin: String?, val extension: Int,
    ) {
        var diario = ""; var portada: String? = null; val portadasDias = JSONObject()
        val paradas = mutableListOf<ParadaF>(); var personas = listOf<String>()
        val ruta = mutableListOf<JSONObject>(); val aperturas = mutableListOf<JSONObject>()
        var token: String? = null; var caduca: String? = null
        var opciones = JSONObject().put("diario", true).put("mapa", true).put("fotos", true)
    }

    private class Trabajo(
        val id: String, val dueno: String, val viaje: ViajeF, val formato: String, val dia: String?,
        val clave: String, val paradas: List<ParadaF>,
    )

    private class Fallo(val codigo: Int, mensaje: String) : Exception(mensaje)
    private class Respuesta(val codigo: Int, val tipo: String, val bytes: ByteArray)

    private var raiz: String? = null
    private val cuentas = mutableMapOf<String, Cuenta>()       // por email
    private val sesiones = mutableMapOf<String, String>()      // token → id de la cuenta
    private val viajes = linkedMapOf<String, ViajeF>()
    private val gente = linkedMapOf<String, Gente>()
    private val trabajos = mutableMapOf<String, Trabajo>()
    private val recibidos = mutableListOf<JSONObject>()

    /** Los informes de fallo recibidos. */
    val informes: List<JSONObject> get() = synchronized(this) { recibidos.toList() }

    /** Los puntos de la ruta grabada de un viaje, tal como llegaron. */
    fun ruta(viajeId: String): List<JSONObject> = synchronized(this) { viajes[viajeId]?.ruta?.toList() ?: emptyList() }

    /** Arranca el servidor una vez por JVM, pone su raíz en memoviaje.api y la devuelve. */
    fun asegurar(): String = synchronized(this) {
        raiz?.let { return it }
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.executor = Executors.newFixedThreadPool(4) { Thread(it, "servidor-falso").apply { isDaemon = true } }
        servidor.createContext("/") { atender(it) }
        // Arrancado desde un hilo demonio, su hilo de escucha tampoco retiene la JVM.
        thread(isDaemon = true) { servidor.start() }.join()
        "http://127.0.0.1:${servidor.address.port}".also { raiz = it; System.setProperty("memoviaje.api", it) }
    }

    private fun atender(ex: HttpExchange) {
        val r = try {
            synchronized(this) { encaminar(ex) }
        } catch (f: Fallo) {
            error(f.codigo, f.message ?: "")
        } catch (e: JSONException) {
            error(400, "La petición no se entiende")
        } catch (e: Exception) {
            error(500, "Fallo del servidor: ${e.message}")
        }
        ex.responseHeaders.set("Content-Type", r.tipo)
        ex.sendResponseHeaders(r.codigo, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        ex.responseBody.use { it.write(r.bytes) }
    }

    private fun json(o: Any, codigo: Int = 200) = Respuesta(codigo, "application/json; charset=utf-8", o.toString().toByteArray())
    private fun error(codigo: Int, mensaje: String) = json(JSONObject().put("error", mensaje), codigo)
    private fun html(texto: String, codigo: Int = 200) = Respuesta(codigo, "text/html; charset=utf-8", texto.toByteArray())

    private fun encaminar(ex: HttpExchange): Respuesta {
        val m = ex.requestMethod
        val ruta = ex.requestURI.path
        if (m == "GET" && ruta.startsWith("/c/")) return paginaCompartida(ex, ruta.removePrefix("/c/"))
        if (m == "GET" && ruta.startsWith("/fotos/")) return foto(ruta.removePrefix("/fotos/"))
        if (!ruta.startsWith("/api/")) throw Fallo(404, "No existe esa ruta")
        val p = ruta.removePrefix("/api/").trimEnd('/').split('/')
        val c = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { if (m != "POST" && m != "PUT" || it.isBlank()) JSONObject() else JSONObject(it) }
        val yo = cuentaDe(ex)
        when ("$m ${p.joinToString("/")}") {
            "POST acceso/registro" -> return registro(ex, c)
            "POST acceso/entrar" -> return entrar(ex, c)
            "POST acceso/salir" -> { sesiones.remove(tokenDe(ex)); return cerrarSesion(ex) }
            "GET version" -> return json(JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("apk", "/descargas/memoviaje-$versionName.apk").put("notas", "Novedades de la versión $versionName"))
            "POST feedback" -> {
                if (c.optString("mensaje").isBlank()) throw Fallo(400, "Cuéntanos qué ha pasado")
                recibidos += JSONObject().put("mensaje", c.getString("mensaje")).put("pantalla", c.optString("pantalla"))
                    .put("cliente", c.optString("cliente")).put("usuario", yo?.email ?: JSONObject.NULL)
                return json(JSONObject().put("ok", true))
            }
        }
        if (yo == null) throw Fallo(401, "Necesitas iniciar sesión")
        if (p[0] == "viajes" && p.size > 1) {
            val v = viajes[p[1]]?.takeIf { it.dueno == yo.id } ?: throw Fallo(404, "Ese viaje no existe")
            return rutasViaje(m, yo, v, p.drop(2), c)
        }
        if (p[0] == "render" && p.size > 1) return render(ex, m, yo, p.drop(1))
        return when ("$m ${p.joinToString("/")}") {
            "GET acceso/yo" -> json(yo.json())
            "POST acceso/borrar-cuenta" -> {
                if (c.optString("pass") != yo.pass) throw Fallo(403, "La contraseña no es correcta")
                cuentas.remove(yo.email)
                sesiones.values.removeAll { it == yo.id }
                viajes.values.removeAll { it.dueno == yo.id }
                gente.values.removeAll { it.dueno == yo.id }
                trabajos.values.removeAll { it.dueno == yo.id }
                cerrarSesion(ex)
            }
            "GET viajes" -> json(JSONArray(viajes.values.filter { it.dueno == yo.id }.reversed().map { resumen(it) }))
            "POST viajes" -> {
                val v = ViajeF(nuevoId(), yo.id, "", "", null, null, c.optInt("extensionBorradorDias", 0))
                datos(v, c)
                viajes[v.id] = v
                json(viajeJson(v))
            }
            "GET personas" -> json(JSONArray(gente.values.filter { it.dueno == yo.id }.map { it.json() }))
            "POST personas" -> {
                val nombre = c.optString("nombre").trim()
                if (nombre.isBlank()) throw Fallo(400, "Escribe el nombre de la persona")
                val g = Gente(nuevoId(), yo.id, nombre, c.optString("relacion").trim())
                gente[g.id] = g
                json(g.json())
            }
            "GET lugar" -> {
                val q = consulta(ex)
                val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
                if (lat == null || lon == null) throw Fallo(400, "Faltan la latitud y la longitud")
                json(JSONObject().put("lugar", nombrar(lat, lon)))
            }
            else -> throw Fallo(404, "No existe esa ruta")
        }
    }

    // ---------- acceso ----------

    private fun tokenDe(ex: HttpExchange): String? = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }.firstOrNull { it.startsWith("mv_sesion=") }?.substringAfter('=')

    private fun cuentaDe(ex: HttpExchange): Cuenta? =
        sesiones[tokenDe(ex)]?.let { id -> cuentas.values.firstOrNull { it.id == id } }

    private fun abrirSesion(ex: HttpExchange, u: Cuenta): Respuesta {
        val t = token()
        sesiones[t] = u.id
        ex.responseHeaders.add("Set-Cookie", "mv_sesion=$t; Path=/")
        return json(u.json())
    }

    private fun cerrarSesion(ex: HttpExchange): Respuesta {
        ex.responseHeaders.add("Set-Cookie", "mv_sesion=; Path=/; Max-Age=0")
        return json(JSONObject())
    }

    private fun registro(ex: HttpExchange, c: JSONObject): Respuesta {
        val email = c.optString("email").trim().lowercase()
        val pass = c.optString("pass"); val nombre = c.optString("nombre").trim()
        if (email.isBlank() || pass.isBlank() || nombre.isBlank()) throw Fallo(400, "Rellena el email, la contraseña y el nombre")
        if (email in cuentas) throw Fallo(409, "Ya hay una cuenta con ese email")
        return Cuenta(nuevoId(), email, pass, nombre).also { cuentas[email] = it }.let { abrirSesion(ex, it) }
    }

    private fun entrar(ex: HttpExchange, c: JSONObject): Respuesta {
        val u = cuentas[c.optString("email").trim().lowercase()] ?: throw Fallo(404, "No hay ninguna cuenta con ese email")
        // Nunca 401: la app lo toma por una sesión caducada.
        if (c.optString("pass") != u.pass) throw Fallo(403, "La contraseña no es correcta")
        return abrirSesion(ex, u)
    }

    // ---------- viajes ----------

    private fun rutasViaje(m: String, yo: Cuenta, v: ViajeF, resto: List<String>, c: JSONObject): Respuesta {
        if (resto.size == 2 && resto[0] == "eventos") {
            val e = v.paradas.firstOrNull { it.id == resto[1] } ?: throw Fallo(404, "Esa parada no existe")
            when (m) {
                "PUT" -> {
                    if (c.has("lugar")) e.lugar = c.getString("lugar").trim()
                    if (c.has("nota")) e.nota = c.getString("nota").trim()
                    if (c.has("lat") || c.has("lon")) { e.lat = c.getDouble("lat"); e.lon = c.getDouble("lon") }
                }
                "DELETE" -> v.paradas.remove(e)
                else -> throw Fallo(405, "Método no permitido")
            }
            return json(viajeJson(v))
        }
        return when ("$m ${resto.joinToString("/")}") {
            "GET " -> json(viajeJson(v))
            "PUT " -> { datos(v, c); json(viajeJson(v)) }
            "DELETE " -> { viajes.remove(v.id); json(JSONObject()) }
            "POST importar" -> { importar(v, c.getJSONArray("fotos")); json(viajeJson(v)) }
            "POST reordenar" -> {
                val orden = textos(c.getJSONArray("orden"))
                // Las que no vengan en la lista quedan al final.
                v.paradas.sortBy { orden.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                json(viajeJson(v))
            }
            "PUT portada" -> {
                val foto = c.getString("foto")
                if (c.isNull("")) v.portada = foto else v.portadasDias.put(c.getString("").take(10), foto)
                json(viajeJson(v))
            }
            "PUT personas" -> {
                val ids = textos(c.getJSONArray("personas"))
                if (ids.any { gente[it]?.dueno != yo.id }) throw Fallo(400, "Esa persona no existe")
                v.personas = ids.distinct()
                json(JSONArray(v.personas.map { gente.getValue(it).json() }))
            }
            "GET preguntas" -> json(JSONObject().put("preguntas", JSONArray(v.paradas.withIndex().filter { it.value.nota.isBlank() }.map { (i, e) ->
                JSONObject().put("eventoId", e.id).put("motivo", "La parada no tiene nota").put("texto", pregunta(e, i))
                    .put("desde", e.fotos.firstOrNull()?.fecha ?: JSONObject.NULL)
            })))
            "POST preguntas" -> {
                val e = v.paradas.firstOrNull { it.id == c.optString("eventoId") } ?: throw Fallo(404, "Esa parada no existe")
                e.nota = c.optString("respuesta").trim().ifBlank { throw Fallo(400, "Escribe una respuesta") }
                json(viajeJson(v))
            }
            "POST nombrar" -> {
                v.paradas.filter { it.lugar.isBlank() && it.lat != null && it.lon != null }.forEach { it.lugar = nombrar(it.lat!!, it.lon!!) }
                json(viajeJson(v))
            }
            "POST diario" -> { v.diario = escribirDiario(v); json(JSONObject().put("diario", v.diario)) }
            "PUT diario" -> { v.diario = c.getString("texto"); json(JSONObject().put("diario", v.diario)) }
            "POST compartir" -> {
                val o = c.getJSONObject("opciones")
                val dias = if (o.isNull("dias")) null else o.getInt("dias")
                if (dias != null && dias < 1) throw Fallo(400, "El enlace tiene que durar al menos un día")
                v.opciones = JSONObject().put("diario", o.optBoolean("diario", true)).put("mapa", o.optBoolean("mapa", true))
                    .put("fotos", o.optBoolean("fotos", true))
                v.caduca = dias?.let { LocalDate.now().plusDays(it.toLong()).toString() }
                if (v.token == null) v.token = token()
                json(JSONObject().put("ruta", "/c/${v.token}"))
            }
            "DELETE compartir" -> { v.token = null; v.caduca = null; json(viajeJson(v)) }
            "GET aperturas" -> {
                val a = v.aperturas; val hoy = LocalDate.now().toString()
                json(JSONObject().put("total", a.size).put("hoy", a.count { it.getString("cuando").startsWith(hoy) })
                    .put("aparatos", a.map { it.getString("aparato") }.distinct().size)
                    .put("paises", JSONArray(a.groupingBy { it.getString("pais") }.eachCount().entries.sortedByDescending { it.value }
                        .map { JSONObject().put("pais", it.key).put("n", it.value) }))
                    .put("ultimas", JSONArray(a.reversed().take(10).map { JSONObject().put("cuando", it["cuando"]).put("aparato", it["aparato"]) })))
            }
            "GET exportar.gpx" -> Respuesta(200, "application/gpx+xml; charset=utf-8", gpx(v).toByteArray())
            "GET exportar.html" -> html(pagina(v, true, true, true))
            "GET exportar.zip" -> {
                val b = ByteArrayOutputStream()
                ZipOutputStream(b).use { z ->
                    for ((nombre, texto) in listOf("viaje.gpx" to gpx(v), "viaje.html" to pagina(v, true, true, true))) {
                        z.putNextEntry(ZipEntry(nombre)); z.write(texto.toByteArray()); z.closeEntry()
                    }
                }
                Respuesta(200, "application/zip", b.toByteArray())
            }
            "POST ruta" -> {
                val a = c.getJSONArray("fotos")
                for (i in 0 until a.length()) v.ruta += a.getJSONObject(i)
                json(JSONObject().put("puntos", v.ruta.size))
            }
            "POST video", "POST reel" -> {
                val dia = if (c.isNull("")) null else c.getString("").take(10)
                val t = Trabajo(nuevoId(), yo.id, v, c.optString("formato").ifBlank { "reel" }, dia, nuevoId(),
                    v.paradas.filter { dia == null || it.inicio?.toLocalDate()?.toString() == dia })
                trabajos[t.id] = t
                json(JSONObject().put("trabajo", t.id))
            }
            else -> throw Fallo(404, "No existe esa ruta")
        }
    }

    /** Nombre, destino y fechas de un viaje nuevo o editado. */
    private fun datos(v: ViajeF, c: JSONObject) {
        v.nombre = c.optString("nombre").trim().ifBlank { throw Fallo(400, "Ponle un nombre al viaje") }
        v.destino = c.optString("destino").trim()
        v.fechaInicio = dia(c, "fechaInicio"); v.fechaFin = dia(c, "fechaFin")
    }

    private fun dia(c: JSONObject, clave: String): String? {
        val t = if (c.isNull(clave)) return null else c.getString(clave).trim().ifBlank { return null }
        return runCatching { LocalDate.parse(t.take(10)).toString() }.getOrElse { throw Fallo(400, "La fecha $t no es válida") }
    }

    private fun estado(v: ViajeF): String {
        val fin = v.fechaFin?.let { LocalDate.parse(it).plusDays(v.extension.toLong()) }
        return if (fin == null || !LocalDate.now().isAfter(fin)) "borrador" else "terminado"
    }

    private fun portada(v: ViajeF) = v.portada ?: v.paradas.firstNotNullOfOrNull { p -> p.fotos.firstNotNullOfOrNull { rutaFoto(it) } }

    /** Dónde sirve el servidor la miniatura de una foto, relativa a su raíz; null si no la tiene. */
    private fun rutaFoto(f: FotoF) = f.miniatura?.let { "fotos/${f.id}" }

    /** La miniatura de una foto, sin sesión (su id no se adivina): los bytes de su data: URL en base64. */
    private fun foto(id: String): Respuesta {
        val d = viajes.values.flatMap { v -> v.paradas.flatMap { it.fotos } }.firstOrNull { it.id == id }?.miniatura
            ?: throw Fallo(404, "Esa foto no existe")
        return Respuesta(200, d.substringAfter("data:").substringBefore(';'), Base64.getDecoder().decode(d.substringAfter("base64,")))
    }

    private fun textos(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    private fun nulo(x: Any?): Any = x ?: JSONObject.NULL

    private fun viajeJson(v: ViajeF): JSONObject = JSONObject()
        .put("id", v.id).put("nombre", v.nombre).put("destino", v.destino).put("diario", v.diario)
        .put("eventos", JSONArray(v.paradas.map { e ->
            JSONObject().put("id", e.id).put("lugar", e.lugar).put("fuente", "fotos").put("nota", e.nota)
                .put("horaInicio", nulo(e.fotos.firstNotNullOfOrNull { it.fecha }))
                .put("horaFin", nulo(e.fotos.lastOrNull { it.fecha != null }?.fecha))
                .put("lat", nulo(e.lat)).put("lon", nulo(e.lon))
                .put("fotos", JSONArray(e.fotos.map {
                    JSONObject().put("id", it.id).put("url", nulo(rutaFoto(it))).put("miniatura", nulo(rutaFoto(it))).put("fecha", nulo(it.fecha))
                }))
        }))
        .put("portada", nulo(portada(v))).put("portadasDias", v.portadasDias)
        .put("fechaInicio", nulo(v.fechaInicio)).put("fechaFin", nulo(v.fechaFin))
        .put("shareToken", nulo(v.token)).put("compartir", v.opciones).put("shareCaduca", nulo(v.caduca))
        .put("personas", JSONArray(v.personas.mapNotNull { gente[it]?.json() }))

    private fun resumen(v: ViajeF): JSONObject {
        val conGps = v.paradas.filter { it.lat != null && it.lon != null }
        val lugares = v.paradas.map { it.lugar.trim() }.filter { it.isNotBlank() }
        return JSONObject().put("id", v.id).put("nombre", v.nombre).put("destino", v.destino).put("estado", estado(v))
            .put("numParadas", v.paradas.size).put("numFotos", v.paradas.sumOf { it.fotos.size }).put("portada", nulo(portada(v)))
            .put("fechaInicio", nulo(v.fechaInicio)).put("fechaFin", nulo(v.fechaFin))
            .put("kmEntreParadas", conGps.zipWithNext { a, b -> km(a.lat!!, a.lon!!, b.lat!!, b.lon!!) }.sum().roundToInt())
            .put("numPaises", lugares.filter { ',' in it }.map { it.substringAfterLast(',').trim() }.distinct().size)
            .put("numCiudades", lugares.map { it.substringBeforeLast(',').trim() }.distinct().size)
    }

    // ---------- importar y agrupar en paradas ----------

    private fun importar(v: ViajeF, lista: JSONArray) {
        val todas = v.paradas.flatMap { it.fotos }.toMutableList()
        for (i in 0 until lista.length()) {
            val o = lista.getJSONObject(i)
            val clave = o.getString("assetLocalIdentifier")
            if (todas.any { it.clave == clave }) continue
            val fecha = if (o.isNull("fecha")) null else o.getString("fecha")
            val momento = fecha?.let { momento(it) ?: throw Fallo(400, "La fecha $it no es válida") }
            val gps = !o.isNull("lat") && !o.isNull("lon")
            todas += FotoF(nuevoId(), clave, fecha, momento, if (gps) o.getDouble("lat") else null,
                if (gps) o.getDouble("lon") else null, if (o.isNull("miniatura")) null else o.getString("miniatura"))
        }
        // Una parada nueva si pasan más de 2 horas o más de 1 km desde la foto anterior.
        val grupos = mutableListOf<MutableList<FotoF>>()
        for (f in todas.filter { it.momento != null }.sortedBy { it.momento!!.toInstant() }) {
            val previa = grupos.lastOrNull()?.last()
            val conGps = grupos.lastOrNull()?.lastOrNull { it.lat != null }
            val corta = previa == null || Duration.between(previa.momento!!.toInstant(), f.momento!!.toInstant()) > Duration.ofHours(2) ||
                (conGps != null && f.lat != null && km(conGps.lat!!, conGps.lon!!, f.lat, f.lon!!) > 1.0)
            if (corta) grupos += mutableListOf(f) else grupos.last() += f
        }
        todas.filter { it.momento == null }.takeIf { it.isNotEmpty() }?.let { grupos += it.toMutableList() }
        // Una parada que sigue empezando por la misma foto conserva su id, su lugar y su nota.
        val antes = v.paradas.associateBy { it.fotos.firstOrNull()?.id }
        v.paradas.clear()
        for (g in grupos) {
            val p = antes[g.first().id] ?: ParadaF(nuevoId())
            val conGps = g.filter { it.lat != null }
            p.fotos = g
            p.lat = conGps.takeIf { it.isNotEmpty() }?.map { it.lat!! }?.average()
            p.lon = conGps.takeIf { it.isNotEmpty() }?.map { it.lon!! }?.average()
            v.paradas += p
        }
    }

    private fun momento(t: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(t) }
        .recoverCatching { LocalDateTime.parse(t).atOffset(ZoneOffset.UTC) }
        .recoverCatching { LocalDate.parse(t).atStartOfDay().atOffset(ZoneOffset.UTC) }.getOrNull()

    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")
    private fun nuevoId() = token().take(12)

    // ---------- los sustitutos: nombres, preguntas, diario ----------

    private val ciudades = listOf(
        Triple("Lisboa, Portugal", 38.7223, -9.1393), Triple("Oporto, Portugal", 41.1579, -8.6291),
        Triple("Madrid, España", 40.4168, -3.7038), Triple("Barcelona, España", 41.3874, 2.1686),
        Triple("Sevilla, España", 37.3891, -5.9845), Triple("Córdoba, España", 37.8882, -4.7794),
        Triple("París, Francia", 48.8566, 2.3522), Triple("Roma, Italia", 41.9028, 12.4964),
    )

    /** La ciudad conocida más cercana a menos de 60 km; si no, un nombre hecho con las coordenadas. */
    private fun nombrar(lat: Double, lon: Double): String {
        val (nombre, d) = ciudades.map { it.first to km(lat, lon, it.second, it.third) }.minBy { it.second }
        if (d <= 60) return nombre
        return String.format(Locale.ROOT, "Punto %.2f°%s %.2f°%s", abs(lat), if (lat >= 0) "N" else "S", abs(lon), if (lon >= 0) "E" else "O")
    }

    private val meses = listOf("enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto",
        "septiembre", "octubre", "noviembre", "diciembre")

    private fun diaTexto(d: LocalDate) = "${d.dayOfMonth} de ${meses[d.monthValue - 1]}"
    private fun hora(m: OffsetDateTime) = "%02d:%02d".format(m.hour, m.minute)
    private fun titulo(e: ParadaF, i: Int) = e.lugar.ifBlank { "Parada ${i + 1}" }

    private fun pregunta(e: ParadaF, i: Int): String {
        val cuando = e.inicio
        return when {
            e.lugar.isNotBlank() -> "¿Qué hicisteis en ${e.lugar.substringBefore(',').trim()}?"
            cuando != null -> "¿Dónde estabais el ${diaTexto(cuando.toLocalDate())}?"
            else -> "¿Qué pasó en la parada ${i + 1}?"
        }
    }

    /** Un diario hecho con el nombre del viaje, sus paradas (lugar y horas) y sus notas. */
    private fun escribirDiario(v: ViajeF): String = buildString {
        append(v.nombre)
        if (v.destino.isNotBlank()) append(" · ").append(v.destino)
        append("\n")
        if (v.paradas.isEmpty()) append("\nTodavía no hay paradas en este viaje.\n")
        var diaPrevio: LocalDate? = null
        v.paradas.forEachIndexed { i, e ->
            val ini = e.inicio; val fin = e.fin
            if (ini != null && ini.toLocalDate() != diaPrevio) {
                diaPrevio = ini.toLocalDate()
                append("\n").append(diaTexto(ini.toLocalDate()).replaceFirstChar { it.uppercase() }).append("\n")
            }
            if (ini != null && fin != null) append(if (ini == fin) "A las ${hora(ini)}, " else "De ${hora(ini)} a ${hora(fin)}, ")
            append(titulo(e, i)).append(": ")
            append(e.nota.ifBlank { if (e.fotos.size == 1) "1 foto" else "${e.fotos.size} fotos" }.trimEnd('.')).append(".\n")
        }
    }.trim()

    // ---------- compartir y exportar ----------

    private fun paginaCompartida(ex: HttpExchange, token: String): Respuesta {
        val v = viajes.values.firstOrNull { it.token != null && it.token == token }
            ?.takeIf { it.caduca == null || !LocalDate.now().isAfter(LocalDate.parse(it.caduca)) }
            ?: return html("<!DOCTYPE html><p>Este enlace no existe o ha caducado.</p>", 404)
        val idioma = ex.requestHeaders.getFirst("Accept-Language").orEmpty()
        v.aperturas += JSONObject().put("cuando", LocalDateTime.now().withNano(0).toString())
            .put("aparato", ex.requestHeaders.getFirst("User-Agent")?.ifBlank { null } ?: "Desconocido")
            .put("pais", if (idioma.lowercase().startsWith("es")) "España" else "Otro")
        val o = v.opciones
        return html(pagina(v, o.optBoolean("diario"), o.optBoolean("mapa"), o.optBoolean("fotos")))
    }

    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun coord(x: Double) = String.format(Locale.ROOT, "%.6f", x)

    /** La página del viaje: diario, paradas, mapa y fotos según las opciones. */
    private fun pagina(v: ViajeF, diario: Boolean, mapa: Boolean, fotos: Boolean): String = buildString {
        append("<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\"><title>${esc(v.nombre)}</title></head><body>\n")
        append("<h1>${esc(v.nombre)}</h1>\n")
        if (v.destino.isNotBlank()) append("<p>${esc(v.destino)}</p>\n")
        if (diario && v.diario.isNotBlank()) append("<section><h2>Diario</h2>\n")
            .append(v.diario.split("\n").filter { it.isNotBlank() }.joinToString("\n") { "<p>${esc(it)}</p>" }).append("\n</section>\n")
        append("<section><h2>Paradas</h2><ol>\n")
        v.paradas.forEachIndexed { i, e ->
            append("<li><h3>${esc(titulo(e, i))}</h3>")
            e.inicio?.let { append("<p>${diaTexto(it.toLocalDate())}, ${hora(it)}</p>") }
            if (e.nota.isNotBlank()) append("<p>${esc(e.nota)}</p>")
            if (mapa && e.lat != null && e.lon != null)
                append("<p><a href=\"https://www.openstreetmap.org/?mlat=${coord(e.lat!!)}&amp;mlon=${coord(e.lon!!)}\">${coord(e.lat!!)}, ${coord(e.lon!!)}</a></p>")
            if (fotos) e.fotos.mapNotNull { it.miniatura }.forEach { append("<img src=\"${esc(it)}\" width=\"160\" alt=\"\">") }
            append("</li>\n")
        }
        append("</ol></section>\n</body></html>\n")
    }

    /** GPX 1.1: un punto por parada con coordenadas y una traza con la ruta grabada. */
    private fun gpx(v: ViajeF): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"ServidorFalso\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("<metadata><name>${esc(v.nombre)}</name></metadata>\n")
        v.paradas.forEachIndexed { i, e ->
            if (e.lat == null || e.lon == null) return@forEachIndexed
            append("<wpt lat=\"${coord(e.lat!!)}\" lon=\"${coord(e.lon!!)}\">")
            e.inicio?.let { append("<time>${it.toInstant()}</time>") }
            append("<name>${esc(titulo(e, i))}</name>")
            if (e.nota.isNotBlank()) append("<desc>${esc(e.nota)}</desc>")
            append("</wpt>\n")
        }
        val puntos = v.ruta.filter { !it.isNull("lat") && !it.isNull("lon") }
        if (puntos.isNotEmpty()) {
            append("<trk><name>${esc(v.nombre)}</name><trkseg>\n")
            for (p in puntos) {
                append("<trkpt lat=\"${coord(p.getDouble("lat"))}\" lon=\"${coord(p.getDouble("lon"))}\">")
                when (val f = p.opt("fecha")) {
                    is Number -> Instant.ofEpochMilli(f.toLong())
                    is String -> momento(f)?.toInstant()
                    else -> null
                }?.let { append("<time>$it</time>") }
                append("</trkpt>\n")
            }
            append("</trkseg></trk>\n")
        }
        append("</gpx>\n")
    }

    // ---------- render ----------

    private fun render(ex: HttpExchange, m: String, yo: Cuenta, resto: List<String>): Respuesta {
        val t = trabajos[resto[0]]?.takeIf { it.dueno == yo.id } ?: throw Fallo(404, "Ese trabajo no existe")
        if (m != "GET") throw Fallo(405, "Método no permitido")
        return when {
            resto.size == 1 -> json(JSONObject().put("estado", "listo").put("clave", "?k=${t.clave}")
                .put("tarjetas", JSONArray(t.paradas.mapIndexed { i, e -> JSONObject().put("", i + 1).put("titulo", titulo(e, i)) })))
            resto.size == 2 && resto[1] == "archivo" -> Respuesta(200, "application/octet-stream", buildString {
                append("memoviaje-video ${t.formato}\n${t.viaje.nombre}\n")
                t.dia?.let { append("día $it\n") }
                t.paradas.forEachIndexed { i, e -> append("${i + 1}. ${titulo(e, i)}\n") }
            }.toByteArray())
            resto.size == 3 && resto[1] == "tarjeta" -> {
                if (consulta(ex)["k"] != t.clave) throw Fallo(403, "La clave de la tarjeta no vale")
                val n = resto[2].toIntOrNull() ?: 0
                val e = t.paradas.getOrNull(n - 1) ?: throw Fallo(404, "Esa tarjeta no existe")
                Respuesta(200, "image/jpeg", tarjeta(e, n))
            }
            else -> throw Fallo(404, "No existe esa ruta")
        }
    }

    /** Una tarjeta JPEG: color sacado del nombre de la parada, alto y franjas según sus fotos. */
    private fun tarjeta(e: ParadaF, n: Int): ByteArray {
        val franjas = min(e.fotos.size, 10)
        val img = BufferedImage(320, 400 + 24 * franjas, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(titulo(e, n - 1).hashCode() and 0xFFFFFF); g.fillRect(0, 0, img.width, img.height)
        g.color = Color(0xF3E9D8)
        repeat(franjas) { g.fillRect(20, 380 + 24 * it, 280, 16) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun consulta(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&')
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
}
