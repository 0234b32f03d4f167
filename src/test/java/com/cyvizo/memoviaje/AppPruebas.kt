package com.cyvizo.memoviaje

import android.app.Application
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.TestLifecycleApplication

/**
 * La aplicación de las pruebas (robolectric.properties). Compose despacha por AndroidUiDispatcher.Main,
 * uno por JVM, que guarda el Choreographer de la primera prueba y cree pendiente el despacho que
 * Robolectric le tiró al acabar la anterior: así dejaría de despachar (y de aplicar los cambios del
 * estado) en las siguientes. Antes de cada prueba se le da el Choreographer nuevo y se relanza.
 */
class AppPruebas : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val despachador = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for ((campo, valor) in listOf("choreographer" to Choreographer.getInstance(), "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)) {
            AndroidUiDispatcher::class.java.getDeclaredField(campo).apply { isAccessible = true }.set(despachador, valor)
        }
        despachador.dispatch(EmptyCoroutineContext) {}
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}
