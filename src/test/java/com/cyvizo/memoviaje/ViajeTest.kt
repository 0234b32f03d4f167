/*
 * Robolectric UI tests for one trip's screen: stops, the photo viewer, covers, adding photos with
 * burst detection, the daily questions, place search, editing and deleting stops, the diary and
 * trip settings. Each instance creates an account and a "Lisboa" trip with six photos. Photos 1 to
 * 5 were taken on 1 May from 10:01 to 10:05 at Lisbon coordinates, and photo 6 on 2 May at 18:00
 * at Porto coordinates, so the server holds two unnamed stops. Because of @Before abrir, every
 * test starts on the open trip with its questions loaded. Checks use 10 s waits and read the trip
 * back from the server with the same cookie.
 */
package com.cyvizo.memoviaje

import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trabajos 14 a 21: el viaje Lisboa, con una parada de 5 fotos el 1 de mayo y otra de 1 el 2, sin nombres. */
@RunWith(RobolectricTestRunner::class)
class ViajeTest {
    private val cookie: String
    private val id: String

    init {
        ServidorFalso.asegurar(); cookie = Pruebas.sesion()
        id = Pruebas.viaje(cookie, "Lisboa", JSONArray((1..6).map { n ->
            JSONObject().put("assetLocalIdentifier", "f$n").put("miniatura", "data:,$n")
                .put("fecha", if (n < 6) "2024-05-01T10:0$n:00Z" else "2024-05-02T18:00:00Z")
                .put("lat", if (n < 6) 38.7223 else 41.1579).put("lon", if (n < 6) -9.1393 else -8.6291)
        }))
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Toca el i-ésimo nodo con ese texto cuando esté activo: un botón sigue desactivado un momento después de mostrar lo que ha hecho. */
    private fun tocar(texto: String, i: Int = 0) {
        // getOrNull(i) yields null while fewer than i+1 nodes exist, which counts as not ready, so
        // the wait also covers nodes that have not appeared yet.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(texto).fetchSemanticsNodes().getOrNull(i)?.let(isEnabled()::matches) == true }
        // This matches exact text on the page and in dialogs alike, so callers pass an index when
        // a label repeats.
        compose.onAllNodesWithText(texto)[i].performScrollTo().performClick()
    }

    private fun esperar(texto: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A field is found through its label, which the text matcher sees together with the field's
     * content.
     */
    private fun campo(etiqueta: String) = compose.onNode(hasSetTextAction() and hasText(etiqueta))

    /**
     * Unlike tocar, this does not wait, so callers use it only once the dialog is known to be
     * open.
     */
    private fun enDialogo(texto: String) = compose.onNode(hasText(texto) and hasAnyAncestor(isDialog()))

    /** Espera a que se cierre el diálogo: uno abierto al acabar la prueba deja sin reposo a las siguientes. */
    private fun sinDialogo() = compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    private fun servidor() = JSONObject(Pruebas.peticion("GET", "/api/viajes/$id", cookie = cookie))

    /**
     * Stops come back in the server's order; index 0 is the 1 May stop.
     */
    private fun paradas() = servidor().getJSONArray("eventos")

    private fun abrirVisorYPasar() {
        // Opens the viewer on the first of the 5 photos of the 1 May stop; a left swipe must move
        // the counter to "2 de 5".
        tocar("+1")
        esperar("1 de 5")
        compose.onNodeWithText("1 de 5").performTouchInput { swipeLeft() }
        esperar("2 de 5")
    }

    @Before
    fun abrir() {
        esperar("Lisboa")
        tocar("Lisboa")
        // Con el viaje y sus preguntas ya cargados, nada mueve la página bajo los toques.
        esperar("¿Dónde estabais el 1 de mayo?")
    }

    @Test
    fun muestraLasParadasYElVisorPasaDeFoto() {
        compose.onNodeWithText("Portugal").assertExists()
        // Both stops have no place name, so "Sin nombre" appears twice.
        assertEquals(2, compose.onAllNodesWithText("Sin nombre").fetchSemanticsNodes().size)
        abrirVisorYPasar()
        compose.onNodeWithText("2 de 5").performClick()
        sinDialogo()
    }

    @Test
    fun elVisorSigueSiLeLlegaUnaListaMasCorta() {
        // The viewer starts at index 2 of three photos, so it shows "3 de 3".
        val fotos = mutableStateOf((1..3).map { Foto("f$it", null, "data:,$it", null) })
        compose.runOnUiThread { compose.activity.setContent { VisorFotos(fotos.value, 2) {} } }
        esperar("3 de 3")
        // Shrinking the list to one photo while it shows the third must still leave the viewer on
        // "1 de 1".
        fotos.value = fotos.value.take(1)
        esperar("1 de 1")
    }

    @Test
    fun poneLaPortadaDelViajeYLaDelDia() {
        abrirVisorYPasar()
        enDialogo("Portada del viaje").performClick()
        sinDialogo()
        // The cover must be the second photo of the first stop, the one the swipe showed.
        val segunda = paradas().getJSONObject(0).getJSONArray("fotos").getJSONObject(1).getString("url")
        assertEquals(segunda, servidor().getString("portada"))
        compose.onNodeWithContentDescription("Portada").assertExists()
        abrirVisorYPasar()
        enDialogo("Portada del día").performClick()
        sinDialogo()
        assertEquals(segunda, servidor().getJSONObject("portadasDias").getString("2024-05-01"))
    }

    /** Tres fotos elegidas: dos iguales con 20 s de diferencia (una ráfaga) y otra, con GPS, tres horas después. */
    private fun elegirFotos(boton: String) {
        // Each photo goes in its own folder because the two "playa.jpg" files share a name;
        // Pruebas.foto derives their pixels from that name, so they are identical.
        val carpeta = Files.createTempDirectory("fotos").toFile()
        val t = Instant.parse("2024-06-01T10:00:00Z").toEpochMilli()
        val uris = listOf(
            Pruebas.foto(File(carpeta, "a"), "playa.jpg", t),
            Pruebas.foto(File(carpeta, "b"), "playa.jpg", t + 20_000),
            Pruebas.foto(carpeta, "castillo.jpg", t + 3 * 3_600_000, 38.69, -9.21),
        ).map { Uri.fromFile(it) }
        tocar("Añadir fotos")
        Pruebas.responderSelector(compose.activity, uris)
        esperar("Subirlas todas (3)")
        // The two matching shots 20 s apart count as one burst, and one of its photos is marked as
        // the best.
        compose.onNodeWithText("Ráfagas encontradas: 1. 1 de 3 fotos", substring = true).assertExists()
        compose.onNodeWithContentDescription("La mejor").assertExists()
        tocar(boton)
    }

    @Test
    fun anadeFotosYPuedeSubirLaRafagaEntera() {
        elegirFotos("Subirlas todas (3)")
        esperar("3 fotos · con fecha 3 · con ubicación 1")
        // 6 existing photos plus all 3 new ones make 9.
        assertEquals(9, (0 until paradas().length()).sumOf { paradas().getJSONObject(it).getJSONArray("fotos").length() })
    }

    @Test
    fun soloLasMejoresApartaLasRepetidas() {
        elegirFotos("Subir solo las mejores (2)")
        esperar("2 fotos · con fecha 3 · con ubicación 1 · 1 repetidas de ráfagas apartadas")
        // 6 plus 2, since one burst duplicate is set aside, make 8.
        assertEquals(8, (0 until paradas().length()).sumOf { paradas().getJSONObject(it).getJSONArray("fotos").length() })
    }

    @Test
    fun saltaUnaPreguntaYRespondeLaSiguiente() {
        esperar("¿Dónde estabais el 1 de mayo?")
        tocar("Saltar")
        esperar("¿Dónde estabais el 2 de mayo?")
        compose.onNodeWithText("¿Dónde estabais el 1 de mayo?").assertDoesNotExist()
        // The answer field is found by its "O saltala" label.
        campo("O saltala").performTextInput("Comimos sardinas")
        tocar("Guardar respuesta")
        // Recargadas las preguntas, vuelve la primera, que sigue sin responder.
        esperar("¿Dónde estabais el 1 de mayo?")
        compose.onNodeWithText("¿Dónde estabais el 2 de mayo?").assertDoesNotExist()
        compose.onNodeWithText("Comimos sardinas").assertExists()
        // The note lands on the second stop, the one for 2 May.
        assertEquals("Comimos sardinas", paradas().getJSONObject(1).getString("nota"))
    }

    @Test
    fun buscaElNombreDeLasParadas() {
        tocar("Buscar el nombre de 2 paradas")
        // The names come from each stop's coordinates, and once both are found the search button
        // disappears.
        esperar("Oporto, Portugal")
        compose.onNodeWithText("Lisboa, Portugal").assertExists()
        compose.onNodeWithText("Buscar el nombre", substring = true).assertDoesNotExist()
    }

    @Test
    fun editaUnaParadaYLaMueve() {
        tocar("Editar")
        campo("Lugar").performTextReplacement("Belém")
        campo("Nota").performTextInput("Pasteles")
        campo("Latitud").performTextReplacement("38.6916")
        enDialogo("Guardar").performClick()
        sinDialogo()
        compose.onNodeWithText("Belém").assertExists()
        paradas().getJSONObject(0).let {
            // Place, note and the edited latitude are checked together on the first stop.
            assertEquals("Belém · Pasteles · 38.6916", "${it.getString("lugar")} · ${it.getString("nota")} · ${it.getDouble("lat")}")
        }
        tocar("Bajar")
        // "Bajar" moves the edited stop one place down, so on the server it ends up at index 1.
        compose.waitUntil(10_000) { paradas().getJSONObject(1).getString("lugar") == "Belém" }
    }

    @Test
    fun borraUnaParadaSoloTrasConfirmar() {
        tocar("Editar", 1)
        // The first "Borrar" only asks for confirmation; the check that follows shows that both
        // stops still exist.
        enDialogo("Borrar").performClick()
        enDialogo("¿Borrar esta parada?").assertExists()
        assertEquals(2, paradas().length())
        enDialogo("Borrar").performClick()
        sinDialogo()
        assertEquals(1, compose.onAllNodesWithText("Editar").fetchSemanticsNodes().size)
        assertEquals(1, paradas().length())
    }

    @Test
    fun escribeEditaYGuardaElDiario() {
        tocar("Escribir el diario")
        esperar("Lisboa · Portugal")
        campo("Diario").performTextReplacement("Un viaje precioso")
        tocar("Guardar el diario")
        // Polls the server until the diary text is saved, then reopens the trip to check that it
        // loads back.
        compose.waitUntil(10_000) { servidor().getString("diario") == "Un viaje precioso" }
        tocar("← Biblioteca")
        abrir()
        esperar("Un viaje precioso")
        compose.onNodeWithText("Rehacer el diario").assertExists()
    }

    @Test
    fun cambiaLosAjustesPeroNoSinNombre() {
        // A person created through the API gives the settings dialog a companion to tick.
        Pruebas.peticion("POST", "/api/personas", JSONObject().put("nombre", "Luis").put("relacion", "primo"), cookie)
        tocar("Ajustes")
        val nombre = compose.onAllNodes(hasSetTextAction() and hasText("Nombre"))[0]
        // A name made only of spaces must disable "Guardar".
        nombre.performTextReplacement("  ")
        enDialogo("Guardar").performScrollTo().assertIsNotEnabled()
        nombre.performScrollTo().performTextReplacement("Lisboa y Oporto")
        campo("Destino").performTextReplacement("Norte")
        campo("Empezó").performTextInput("2024-05-01")
        campo("Terminó").performTextInput("2024-05-03")
        esperar("Luis")
        enDialogo("Luis").performScrollTo().performClick()
        enDialogo("Guardar").performScrollTo().performClick()
        sinDialogo()
        // The header joins destination and dates as "destino · start – end".
        compose.onNodeWithText("Norte · 2024-05-01 – 2024-05-03").assertExists()
        servidor().let {
            assertEquals("Lisboa y Oporto", it.getString("nombre"))
            assertEquals("Luis", it.getJSONArray("personas").getJSONObject(0).getString("nombre"))
        }
    }
}
