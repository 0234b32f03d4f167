/*
 * These tests cover trip detection over a gallery made of stub photo files in a temporary folder.
 * Each test first writes photos with Pruebas.foto. detectar then registers the folder with
 * GaleriaFalsa, grants the image permission and taps the detect button. After that the test waits
 * for the texts the app shows, optionally answering the photo picker through elegir. The cookie
 * lets tests ask the server directly, for the created trip or a place name.
 */
package com.cyvizo.memoviaje

import android.Manifest
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Trabajos 9 a 13: detectar viajes en la galería de stubs/ y hacer uno. */
@RunWith(RobolectricTestRunner::class)
class DetectarTest {
    /**
     * The session is opened during construction, before the rule launches the activity.
     */
    private val cookie = Pruebas.sesion()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each test instance gets its own folder, so photos never leak between tests.
     */
    private val carpeta = Files.createTempDirectory("galeria").toFile()

    /** n fotos el día d desde el 1 de junio de 2024, cada 10 minutos desde las 10:00 UTC. */
    private fun fotos(d: Int, n: Int, lat: Double? = null, lon: Double? = null) = repeat(n) {
        // Offsetting d and it by 10 keeps names unique and equal in length. For example, d = 20
        // and it = 0 give "30_10.jpg", taken 20 days plus 0 minutes after the base time.
        Pruebas.foto(carpeta, "${d + 10}_${it + 10}.jpg", 1_717_236_000_000L + d * 86_400_000L + it * 600_000L, lat, lon)
    }

    /** Dos días de 13 fotos entre cinco días de una. */
    private fun viaje(lat: Double? = null, lon: Double? = null) {
        // The per-day counts are 1, 1, 1, 1, 1, 13, 13, so the median is 1 and the threshold stays
        // at the minimum of 12. Days 20 and 21 both pass and, being adjacent, form one stretch of
        // 26 photos over 2 days.
        listOf(0, 2, 4, 6, 8).forEach { fotos(it, 1) }
        fotos(20, 13, lat, lon); fotos(21, 13, lat, lon)
    }

    /**
     * The match is by substring, because candidate lines combine several facts.
     */
    private fun hay(texto: String) = compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun esperar(texto: String) = compose.waitUntil(10_000) { hay(texto) }

    /** Toca el nodo con ese texto cuando esté activo: un botón sigue desactivado un momento después de mostrar lo que ha hecho. */
    private fun tocar(texto: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(texto).performScrollTo().performClick()
    }

    private fun detectar() {
        GaleriaFalsa.registrar(carpeta)
        // The permission is granted on the Robolectric shadow, so no system dialog appears.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        esperar("Detectar viajes en mi galería")
        tocar("Detectar viajes en mi galería")
    }

    private fun elegir(ids: IntRange) {
        tocar("Elegir las fotos")
        // The picker's result is answered with these media URIs, and the files they name depend on
        // how GaleriaFalsa registered the folder.
        Pruebas.responderSelector(compose.activity, ids.map { Uri.parse("content://media/external/images/media/$it") })
    }

    @Test
    fun detectaLosDiasDeMuchasFotos() {
        viaje()
        detectar()
        esperar("26 fotos")
        compose.onNodeWithText("26 fotos", substring = true).assertTextContains("2 días", substring = true)
        compose.onNodeWithText("Viaje de Junio de 2024").assertExists()
    }

    @Test
    fun conPocasFotosExplicaPorQueNoHayViaje() {
        (0..2).forEach { fotos(it, 1) }
        detectar()
        esperar("He mirado 3 fotos repartidas en 3 días")
    }

    @Test
    fun detectaLosDiasLejosDeCasa() {
        (0..7).forEach { fotos(it, 2, 40.42, -3.70) }
        (10..12).forEach { fotos(it, 4, 38.72, -9.14) }
        detectar()
        esperar("No he encontrado ningún viaje")
        tocar("Buscar por ubicación")
        esperar("12 fotos")
    }

    @Test
    fun separaLasElegidasPorHuecosYAvisaSinFecha() {
        // Day 0 has 3 photos, day 6 has 2, and one photo has no date. Six days far exceeds a
        // 48-hour gap, so choosing all five dated photos yields two candidates.
        fotos(0, 3); fotos(6, 2); Pruebas.foto(carpeta, "99.jpg", null)
        detectar()
        esperar("No he encontrado ningún viaje")
        elegir(1..5)
        esperar("3 fotos"); esperar("2 fotos")
        elegir(6..6)
        esperar("Esas fotos no tienen fecha")
    }

    @Test
    fun nombraElLugarDeCadaCandidato() {
        viaje(38.72, -9.14)
        detectar()
        // The expected name comes from the server for the same coordinates, so the test does not
        // hard-code a place.
        esperar(JSONObject(Pruebas.peticion("GET", "/api/lugar?lat=38.72&lon=-9.14", cookie = cookie)).getString("lugar"))
    }

    @Test
    fun haceElViajeConSusFotosYLoAbre() {
        viaje()
        detectar()
        esperar("Hacer este viaje")
        tocar("Hacer este viaje")
        // The test waits for the candidate to leave the screen, then checks that the server
        // created the trip with its name and all 26 photos.
        compose.waitUntil(10_000) { !hay("Hacer este viaje") }
        val v = JSONArray(Pruebas.peticion("GET", "/api/viajes", cookie = cookie)).getJSONObject(0)
        assertEquals("Viaje de Junio de 2024", v.getString("nombre"))
        assertEquals(26, v.getInt("numFotos"))
    }
}
