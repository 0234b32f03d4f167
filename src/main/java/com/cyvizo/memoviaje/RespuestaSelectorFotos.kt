package com.cyvizo.memoviaje

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RespuestaSelectorFotos(
    val scope: CoroutineScope,
    val ocupado: MutableState<Boolean>,
    val error: MutableState<String>,
    val context: Context,
    val estado: MutableState<String>,
    val rafagaPendiente: MutableState<PropuestaRafagas?>,
    val viajeId: String,
    val viaje: MutableState<Viaje?>,
    val preguntas: MutableState<List<Pregunta>>,
) : (List<Uri>) -> Unit {
    /**
     * Forwards a Uri list to importarElegidas with the captured scope, context, trip id and six
     * states, in the constructor's order.
     */
    override fun invoke(result: List<Uri>) {
        importarElegidas(scope, ocupado, error, context, estado, rafagaPendiente, viajeId, viaje, preguntas, result)
    }
}
