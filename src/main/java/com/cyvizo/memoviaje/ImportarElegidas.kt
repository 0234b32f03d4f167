package com.cyvizo.memoviaje

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lo que hace el selector de fotos con las elegidas: las importa en el viaje [viajeId] con los
 * estados en el orden en que los entrega RespuestaSelectorFotos. Sin fotos elegidas no hace nada.
 */
internal fun importarElegidas(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    estado: MutableState<String>,
    rafagaPendiente: MutableState<PropuestaRafagas?>,
    viajeId: String,
    viaje: MutableState<Viaje?>,
    preguntas: MutableState<List<Pregunta>>,
    result: List<Uri>,
) {
    if (result.isEmpty()) return
    scope.launch {
        importarFotos(result, ocupado, error, context, estado, rafagaPendiente, viajeId, viaje, preguntas)
    }
}
