package com.cyvizo.memoviaje

import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/**
 * No es una prueba: arranca la app bajo Robolectric contra el servidor y la galería de stubs/,
 * imprime los textos de la pantalla y guarda una captura tras cada paso.
 *   mvn -q test -Dtest=Lanzador -Dpasos="escribir:Email=ana@x.es;clic:Entrar"
 * Pasos: clic:TEXTO, escribir:ETIQUETA=TEXTO, deslizar:TEXTO (a la izquierda), atras, fotos:N
 * (responde al selector con las N primeras fotos de la galería), permisos, ubicacion:LAT,LON,
 * intent (la última actividad pedida).
 * Capturas: target/lanzador/paso-N.png. Fuera de la tanda normal de pruebas.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lanzador {
    init {
        ServidorFalso.asegurar()
        // La galería: 25 días sueltos en Madrid y un viaje de dos días con 40 fotos en Lisboa.
        val galeria = File("target/lanzador/galeria")
        val dia = 86_400_000L
        val hoy = System.currentTimeMillis() / dia * dia
        if (!galeria.isDirectory) {
            for (i in 0 until 25) Pruebas.foto(galeria, "casa-%02d.jpg".format(i), hoy - (90 - i * 3) * dia + 43_200_000, 40.4168, -3.7038)
            for (i in 0 until 40) Pruebas.foto(galeria, "lisboa-%02d.jpg".format(i), hoy - 30 * dia + i * 2_400_000L + 32_400_000, 38.7223, -9.1393)
        }
        GaleriaFalsa.registrar(galeria)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun lanzar() {
        val pasos = System.getProperty("pasos").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        mostrar(0, "inicio")
        pasos.forEachIndexed { i, paso ->
            val (accion, arg) = paso.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (accion) {
                "clic" -> compose.onAllNodesWithText(arg).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "escribir" -> arg.split('=', limit = 2).let {
                    compose.onAllNodes(hasSetTextAction() and hasText(it[0])).onFirst().apply { runCatching { performScrollTo() } }.performTextInput(it[1])
                }
                "deslizar" -> compose.onAllNodesWithText(arg).onFirst().performTouchInput { swipeLeft() }
                "atras" -> Espresso.pressBackUnconditionally()
                "fotos" -> Pruebas.responderSelector(compose.activity, (1..arg.toInt()).map { Uri.parse("content://media/external/images/media/$it") })
                "permisos" -> shadowOf(compose.activity.application).grantPermissions(
                    *compose.activity.packageManager.getPackageInfo(compose.activity.packageName, 4096).requestedPermissions!!)
                "ubicacion" -> arg.split(',').let {
                    shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
                        Location(LocationManager.GPS_PROVIDER).apply { latitude = it[0].toDouble(); longitude = it[1].toDouble(); time = System.currentTimeMillis() })
                }
                "intent" -> println("    intent: ${Pruebas.ultimoIntent(compose.activity)?.let { it.toString() + " " + it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } }}")
                else -> error("paso desconocido: $paso")
            }
            mostrar(i + 1, paso)
        }
    }

    /** El servicio del recorrido, desde que la app lo arranca hasta que lo para. */
    private var servicio: ServiceController<ServicioRuta>? = null

    private fun mostrar(n: Int, titulo: String) {
        // 4 s en los que el reloj de Compose avanza con el real, como en un teléfono: llegan las
        // respuestas del servidor y las imágenes, y pasan las esperas de la app (el render se consulta cada 3 s).
        repeat(40) { Thread.sleep(100); compose.mainClock.advanceTimeBy(100) }
        // Hace de teléfono: arranca el servicio que pide la app y lo destruye cuando pide pararlo.
        val app = shadowOf(compose.activity.application)
        app.nextStartedService?.let { servicio = Robolectric.buildService(ServicioRuta::class.java, it).create().startCommand(0, 0) }
        if (app.nextStoppedService != null) { servicio?.destroy(); servicio = null }
        compose.waitForIdle()
        println("=== paso $n: $titulo")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { textos(it, "  ") }
        val png = File("target/lanzador/paso-$n.png")
        Pantallazo.guardar(compose.activity, png)
        println("    pantallazo: ${png.absolutePath}")
    }

    private fun textos(nodo: SemanticsNode, sangria: String) {
        val c = nodo.config
        val partes = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.toString(),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "campo=\"$it\"" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "progreso=${it.current}" },
        )
        if (partes.isNotEmpty()) println(sangria + partes.joinToString(" "))
        nodo.children.forEach { textos(it, if (partes.isNotEmpty()) "$sangria  " else sangria) }
    }
}
