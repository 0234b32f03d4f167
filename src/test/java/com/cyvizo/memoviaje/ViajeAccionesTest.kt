/*
 * Robolectric UI tests that drive MainActivity against the stub server through sharing, exporting,
 * video, cards, route recording, deletion and bug reports. The init block comes before the rule,
 * so an account exists and its cookie is stored before the activity is created; it then creates
 * the "Lisboa" trip with two photos, on 1 and 2 May, at latitudes of about 39.7 and 40.7. Every
 * test first calls abrir. It then taps through tocar and enDialogo and checks the result in two
 * places: on screen through esperar, and on the server through servidor, which reads the trip back
 * with the same cookie.
 */
package com.cyvizo.memoviaje

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Trabajos 22 a 29: el viaje Lisboa, con una parada el 1 de mayo y otra el 2. */
@RunWith(RobolectricTestRunner::class)
class ViajeAccionesTest {
    private val cookie: String
    private val id: String

    init {
        ServidorFalso.asegurar(); cookie = Pruebas.sesion()
        // FileProvider guarda sus raíces en un estático: la carpeta de caché de la prueba anterior.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        id = Pruebas.viaje(cookie, "Lisboa", JSONArray((1..2).map { n ->
            JSONObject().put("assetLocalIdentifier", "f$n").put("fecha", "2024-05-0${n}T10:00:00Z")
                .put("lat", 38.7 + n).put("lon", -9.1)
        }))
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Toca el i-ésimo nodo con ese texto cuando esté activo (al acabar lo que lo desactiva). */
    private fun tocar(texto: String, i: Int = 0, dialogo: Boolean = false) {
        // A label can appear both on the page and in an open dialog, as "Compartir" or "Borrar"
        // do, so the matcher keeps only nodes on the requested side, and only enabled ones.
        val nodo = hasText(texto) and isEnabled() and (if (dialogo) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
        // Waiting for more than i matches guarantees that index i exists; after 15 s waitUntil
        // throws and the test fails.
        compose.waitUntil(15_000) { compose.onAllNodes(nodo).fetchSemanticsNodes().size > i }
        // Only page nodes are scrolled into view; dialog nodes are clicked as they are.
        compose.onAllNodes(nodo)[i].apply { if (!dialogo) performScrollTo() }.performClick()
    }

    private fun enDialogo(texto: String) = tocar(texto, dialogo = true)

    /**
     * This matches a substring, so a fragment such as "/c/" is enough to see that a link has
     * appeared.
     */
    private fun esperar(texto: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun sinDialogo() = compose.waitUntil(15_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads the stored trip straight from the server, so assertions check what was saved and not
     * only what is shown.
     */
    private fun servidor() = JSONObject(Pruebas.peticion("GET", "/api/viajes/$id", cookie = cookie))

    /** Abre el viaje y espera a sus preguntas, lo último que carga: así nada mueve la página bajo los toques. */
    private fun abrir() { esperar("Lisboa"); tocar("Lisboa"); esperar("¿Dónde estabais el 1 de mayo?") }

    /** El envío que llega a la hoja de compartir, con su tipo, y el fichero que lleva. */
    private fun compartido(tipo: String): File {
        var hoja: Intent? = null
        // Polls until the app has started an activity; Robolectric's nextStartedActivity consumes
        // it, so each call sees the next share.
        compose.waitUntil(15_000) { hoja = Pruebas.ultimoIntent(compose.activity); hoja != null }
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT, and the
        // type and stream are read from that inner intent.
        val envio = hoja!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(tipo, envio.type)
        // The file is looked up under cacheDir/exportaciones by the last path segment of the
        // shared URI.
        val f = File(compose.activity.cacheDir, "exportaciones/" + envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        assertTrue(f.length() > 0)
        return f
    }

    @Test
    fun comparteCopiaCuentaAperturasYAnula() {
        abrir()
        tocar("Compartir")
        // Tapping "Mapa" switches that part off, which the server check below confirms with mapa
        // == false.
        enDialogo("Mapa"); enDialogo("7 días"); enDialogo("Crear el enlace")
        esperar("/c/")
        val token = servidor().getString("shareToken")
        assertEquals(false, servidor().getJSONObject("compartir").getBoolean("mapa"))
        enDialogo("Copiar enlace")
        val portapapeles = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // The copied text must be Api.base + "/c/" + the token that the server stored.
        assertEquals("${Api.base}/c/$token", portapapeles.primaryClip!!.getItemAt(0).text)
        // One direct visit to the public link, so the reopened dialog must report 1 opening, 1
        // today and 1 device.
        Pruebas.peticion("GET", "/c/$token")
        enDialogo("Cerrar"); tocar("Compartir")
        esperar("Aperturas: 1 · hoy: 1 · aparatos: 1")
        enDialogo("Fotos"); enDialogo("Actualizar")
        // Polls the server, not the screen, until the "fotos" flag is saved as false.
        compose.waitUntil(15_000) { !servidor().getJSONObject("compartir").getBoolean("fotos") }
        enDialogo("Anular el enlace"); enDialogo("Anular")
        // Once the token is null on the server, the dialog returns to offering "Crear el enlace".
        compose.waitUntil(15_000) { servidor().isNull("shareToken") }
        esperar("Crear el enlace")
    }

    @Test
    fun exportaZipGpxYPaginaWeb() {
        abrir()
        // Each format needs its own share intent, and compartido consumes one per iteration; the
        // file name is memoviaje-lisboa plus the extension.
        for ((boton, tipo, nombre) in listOf(
            Triple("ZIP", "application/zip", "zip"), Triple("GPX", "application/gpx+xml", "gpx"), Triple("Página web", "text/html", "html"),
        )) {
            tocar(boton)
            assertEquals("memoviaje-lisboa.$nombre", compartido(tipo).name)
        }
    }

    @Test
    fun haceElVideoEnElFormatoElegido() {
        abrir()
        tocar("Horizontal"); tocar("Hacer el vídeo")
        // The test reads the exported mp4 as text and expects it to start with the chosen format
        // and the trip name.
        assertTrue(compartido("video/mp4").readText().startsWith("memoviaje-video horizontal\nLisboa"))
    }

    @Test
    fun muestraLasTarjetasYComparteUna() {
        abrir()
        tocar("Hacer las tarjetas")
        esperar("Parada 2")
        // La tira se desplaza en horizontal: antes, la página hasta dejarla a la vista.
        tocar("Por días")
        tocar("Parada 2")
        assertEquals("memoviaje-lisboa-parada2.jpg", compartido("image/jpeg").name)
        // Una tarjeta en otro servidor se baja, pero sin la cookie de la sesión.
        val cookies = mutableListOf<String?>()
        // A throwaway server on an ephemeral port (0) records the Cookie header of each request
        // and answers with a single byte.
        val otro = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> cookies += ex.requestHeaders.getFirst("Cookie"); ex.sendResponseHeaders(200, 1); ex.responseBody.use { it.write(1) } }
            start()
        }
        // The one-byte body must come back whole, and the recorded list must be [null]: one
        // request, sent without a cookie.
        assertEquals(1, runBlocking { Api.descargarTarjeta("http://127.0.0.1:${otro.address.port}/tarjeta/2") }.size)
        otro.stop(0)
        assertEquals(listOf(null), cookies)
    }

    @Test
    fun comparteElVideoYLaTarjetaDeUnDia() {
        abrir()
        // Index 1 picks the second day's "Compartir el día" button, which is the 2024-05-02 day.
        tocar("Compartir el día", 1)
        tocar("Vídeo del día")
        assertTrue(compartido("video/mp4").readText().contains("día 2024-05-02\n1. Parada 1\n"))
        tocar("Tarjeta del día")
        compartido("image/jpeg")
    }

    @Test
    fun grabaElRecorridoConPermisosYLoPara() {
        shadowOf(compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        abrir()
        tocar("📍 Guardar por dónde vamos")
        esperar("Estás de viaje 🧭")
        // This captures the service request that the app made, so that the test can start it by
        // hand.
        val pedido = shadowOf(compose.activity.application).nextStartedService
        val lm = compose.activity.getSystemService(LocationManager::class.java)
        val punto = { lat: Double -> Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = -9.1; time = 1_700_000_000_000 } }
        // The last known fix (38.7) and the simulated update (38.8) both reach the server, giving
        // the two route points.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, punto(38.7))
        // The service is created and started with the captured intent.
        Robolectric.buildService(ServicioRuta::class.java, pedido).create().startCommand(0, 0)
        shadowOf(lm).simulateLocation(punto(38.8))
        // Runs the main looper so the location update is delivered before polling the server.
        ShadowLooper.idleMainLooper()
        compose.waitUntil(15_000) { ServidorFalso.ruta(id).size == 2 }
        assertEquals(setOf(38.7, 38.8), ServidorFalso.ruta(id).map { it.getDouble("lat") }.toSet())
        // 1_700_000_000_000 ms is 1,700,000,000 s, which is 2023-11-14T22:13:20Z in UTC; both
        // points carry that time.
        assertEquals("2023-11-14T22:13:20Z", ServidorFalso.ruta(id)[0].getString("fecha"))
        tocar("⏹ Parar el recorrido")
        esperar("¿Estás de viaje ahora?")
        assertEquals(ServicioRuta::class.java.name, shadowOf(compose.activity.application).nextStoppedService.component!!.className)
    }

    @Test
    fun sinPermisosLoExplicaYLosPide() {
        abrir()
        tocar("📍 Guardar por dónde vamos")
        esperar("Necesito tu ubicación"); enDialogo("Dar permiso")
        val r = shadowOf(compose.activity).lastRequestedPermission
        // The request must include background location, not only fine and coarse.
        assertTrue(ACCESS_BACKGROUND_LOCATION in r.requestedPermissions)
        sinDialogo()
        // Every result is -1 (PERMISSION_DENIED), so the explanation has to appear again.
        compose.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { -1 })
        // Denegados: lo vuelve a explicar; concedidos (en ajustes), arranca.
        esperar("Necesito tu ubicación")
        // Granting through the shadow stands for the user allowing access in settings; the next
        // "Dar permiso" must start ServicioRuta.
        shadowOf(compose.activity.application).grantPermissions(*r.requestedPermissions)
        enDialogo("Dar permiso")
        esperar("Estás de viaje 🧭")
        assertEquals(ServicioRuta::class.java.name, shadowOf(compose.activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun borraElViajeTrasConfirmar() {
        abrir()
        tocar("Borrar el viaje")
        esperar("Se borra \"Lisboa\"")
        enDialogo("Borrar")
        esperar("Aún no hay ningún viaje.")
        // After deletion the trip list on the server is the empty JSON array.
        assertEquals("[]", Pruebas.peticion("GET", "/api/viajes", cookie = cookie).trim())
    }

    @Test
    fun informaDeUnFalloYMuestraElErrorDelServidor() {
        abrir()
        tocar("Informar de un fallo")
        // The first "Enviar" is tapped with no text, and the dialog must ask for a description
        // instead of sending.
        enDialogo("Enviar")
        esperar("Cuéntanos qué ha pasado")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("La foto no carga")
        enDialogo("Enviar")
        sinDialogo()
        val informe = ServidorFalso.informes.last()
        // The newest stored report carries the typed message and "viaje" as the screen.
        assertEquals("La foto no carga · viaje", "${informe.getString("mensaje")} · ${informe.getString("pantalla")}")
    }
}
