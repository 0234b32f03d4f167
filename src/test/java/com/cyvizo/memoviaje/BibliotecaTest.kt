/*
 * These tests exercise the library screen with an open session: listing and opening trips, the
 * founder card, creating a trip by hand, adding people, logging out, deleting the account and
 * checking for updates. The tests expect the activity to start inside the library. They check
 * results both on screen and directly on the server, through Pruebas.peticion with the same
 * cookie.
 */
package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trabajos 4 a 8 y 30, con una sesión abierta: la biblioteca, la cuenta, las personas y la versión. */
@RunWith(RobolectricTestRunner::class)
class BibliotecaTest {
    /**
     * The let discards the result of asegurar and keeps the session cookie. The property is
     * initialised before the rule starts the activity.
     */
    private val cookie = ServidorFalso.asegurar().let { Pruebas.sesion() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolling first brings fields lower in the form into view, because the interaction needs the
     * node on screen.
     */
    private fun escribir(etiqueta: String, texto: String) = compose.onNode(hasSetTextAction() and hasText(etiqueta)).performScrollTo().performTextInput(texto)

    /** Toca el nodo con ese texto cuando esté activo: un botón sigue desactivado un momento después de mostrar lo que ha hecho. */
    private fun tocar(texto: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText needs exactly one match, so a text that appears twice makes this fail.
        compose.onNodeWithText(texto).performScrollTo().performClick()
    }

    private fun esperar(texto: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The trips are read from the server, not the UI, and index 0 is the first element of that
     * array.
     */
    private fun viajes() = JSONArray(Pruebas.peticion("GET", "/api/viajes", cookie = cookie))

    @Test
    fun listaLosViajesYAbreElTocado() {
        val id = Pruebas.viaje(cookie, "Oporto")
        // The trip is created after launch, so the activity is recreated to load a list that
        // contains it.
        compose.activityRule.scenario.recreate()
        esperar("Oporto")
        // An ordinary account does not show the founder card.
        compose.onNodeWithText("✨ Esto es para ti").assertDoesNotExist()
        tocar("Oporto")
        // The test waits for the library title to disappear as a sign that the trip was opened.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tus recuerdos")).fetchSemanticsNodes().isEmpty() }
        assertEquals(id, viajes().getJSONObject(0).getString("id"))
    }

    @Test
    fun laCuentaFundadoraVeSuTarjeta() {
        // A session is opened with the argument "Fundador", and the recreated activity must show
        // the founder card.
        Pruebas.sesion("Fundador")
        compose.activityRule.scenario.recreate()
        esperar("✨ Esto es para ti")
    }

    @Test
    fun creaUnViajeAManoConSuProrrogaDeBorrador() {
        // Without a name, the create button is disabled.
        compose.onNodeWithText("Crear y abrir ruta").performScrollTo().assertIsNotEnabled()
        escribir("Nombre (ej. Marruecos)", "Roma")
        escribir("Destino", "Italia")
        escribir("Empezó", LocalDate.now().minusDays(5).toString())
        // With the start five days ago and the end two days ago, pendientesPorDefecto gives 3 + 1
        // = 4 days of draft. A trip that ended two days ago therefore stays a borrador for two
        // more days.
        escribir("Terminó", LocalDate.now().minusDays(2).toString())
        tocar("Crear y abrir ruta")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tus recuerdos")).fetchSemanticsNodes().isEmpty() }
        val v = viajes().getJSONObject(0)
        assertEquals("Roma", v.getString("nombre"))
        // Un viaje de cuatro días sigue en borrador cuatro días después de acabar.
        assertEquals("borrador", v.getString("estado"))
    }

    @Test
    fun anadeUnaPersonaYViajaConElViaje() {
        // The exact match on "Nombre" targets the person's field, not the trip field labelled
        // "Nombre (ej. Marruecos)".
        escribir("Nombre", "Marta")
        escribir("Relación", "hermana")
        tocar("Añadir persona")
        esperar("Marta")
        escribir("Nombre (ej. Marruecos)", "Sevilla")
        tocar("Crear y abrir ruta")
        // The test polls the server until exactly one trip exists, then polls that trip's detail
        // until it mentions Marta.
        compose.waitUntil(10_000) { viajes().length() == 1 }
        val id = viajes().getJSONObject(0).getString("id")
        compose.waitUntil(10_000) { Pruebas.peticion("GET", "/api/viajes/$id", cookie = cookie).contains("Marta") }
    }

    @Test
    fun saleYLaSesionNoQueda() {
        tocar("Salir")
        esperar("Entrar")
        // After logout, the "memoviaje" preferences must no longer hold "cookie_sesion".
        val prefs = compose.activity.getSharedPreferences("memoviaje", Context.MODE_PRIVATE)
        assertNull(prefs.getString("cookie_sesion", null))
    }

    @Test
    fun borraLaCuentaSoloConSuContrasena() {
        tocar("Borrar la cuenta y todos sus viajes")
        // The first attempt uses a wrong password, so the server's error text must show. The retry
        // relies on the session account's password being "secreta".
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput("mala")
        compose.onNodeWithText("Borrar todo").performClick()
        esperar("La contraseña no es correcta")
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("secreta")
        compose.onNodeWithText("Borrar todo").performClick()
        esperar("Entrar")
    }

    @Test
    fun buscaUnaVersionNueva() {
        // The update button is reached through the section that this text opens.
        tocar("Importar, unir y unir entre cuentas")
        tocar("Buscar actualización")
        esperar("Estás al día. No hay nada más nuevo.")
        // Under versionCode 25 the app reports it is up to date, and under 26 it reports version
        // 1.11. VersionApp.hayQueActualizar compares the published code with
        // BuildConfig.VERSION_CODE. The finally block restores the code because ServidorFalso is
        // an object shared by every test in the JVM.
        ServidorFalso.versionCode = 26
        ServidorFalso.versionName = "1.11"
        try {
            tocar("Buscar actualización")
            esperar("Hay una versión nueva: la 1.11.")
        } finally { ServidorFalso.versionCode = 25 }
    }
}
