/*
 * These are UI tests of the access screen under Robolectric, each launching MainActivity fresh
 * through the Compose rule. The helpers type into the editable node whose text matches a label,
 * and wait up to ten seconds for a text to appear, because server replies arrive asynchronously.
 * Screens are told apart by their visible texts: "Entrar" for access and "Tus recuerdos" for the
 * library.
 */
package com.cyvizo.memoviaje

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trabajos 1 a 3: arranque sin sesión, entrar y crear la cuenta. */
@RunWith(RobolectricTestRunner::class)
class AccesoTest {
    /**
     * This runs while the test instance is constructed, before the rule launches the activity.
     */
    init { ServidorFalso.asegurar() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Editable fields expose their label as text, so the pair of matchers picks the field labelled
     * etiqueta rather than a button with the same word.
     */
    private fun escribir(etiqueta: String, texto: String) = compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(texto)

    private fun esperar(texto: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sinSesionAbreAccesoYUnaSesionRechazadaVuelveAAcceso() {
        compose.onNodeWithText("Entrar").assertExists()
        // A session is opened and then closed on the server with its own cookie, so the recreated
        // activity meets a session the server no longer accepts.
        Pruebas.sesion()
        Pruebas.peticion("POST", "/api/acceso/salir", JSONObject(), Pruebas.ultimaCookie)
        compose.activityRule.scenario.recreate()
        esperar("Entrar")
        compose.onNodeWithText("Tus recuerdos").assertDoesNotExist()
    }

    @Test
    fun entraConSuContrasenaYConOtraVeElMensajeDelServidor() {
        // nanoTime makes the email unique, so repeated runs against the same server never collide
        // on registration.
        val email = "luis${System.nanoTime()}@x.es"
        Pruebas.peticion("POST", "/api/acceso/registro", JSONObject().put("email", email).put("pass", "secreta").put("nombre", "Luis"))
        escribir("Email", email)
        escribir("Contraseña", "mala")
        compose.onNodeWithText("Entrar").performClick()
        esperar("La contraseña no es correcta")
        // The text is replaced, not appended, so the field holds only the correct password.
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("secreta")
        compose.onNodeWithText("Entrar").performClick()
        esperar("Tus recuerdos")
    }

    @Test
    fun creaLaCuentaYEntra() {
        compose.onNodeWithText("Crear una cuenta nueva").performClick()
        escribir("Nombre", "Eva")
        // A unique email keeps the sign-up from failing as a duplicate account.
        escribir("Email", "eva${System.nanoTime()}@x.es")
        escribir("Contraseña", "secreta")
        compose.onNodeWithText("Crear cuenta").performClick()
        esperar("Tus recuerdos")
        // La sesión queda guardada para el próximo arranque.
        assertTrue(Api.haySesion)
    }
}
