package com.cyvizo.memoviaje

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lo que hace el selector de fotos con las elegidas: las importa en el viaje [key] con los estados
 * en el orden en que los entrega MainActivityLambda9. Sin fotos elegidas no hace nada.
 */
@Suppress("UNCHECKED_CAST")
internal fun onListSaved(
    scope: CoroutineScope,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    context: Context,
    stateC: MutableState<*>,
    stateD: MutableState<*>,
    key: String,
    stateE: MutableState<*>,
    stateF: MutableState<*>,
    result: List<Uri>,
) {
    if (result.isEmpty()) return
    scope.launch {
        importarFotos(
            result, stateA as MutableState<Boolean>, stateB as MutableState<String>, context,
            stateC as MutableState<String>, stateD as MutableState<PropuestaRafagas?>, key,
            stateE as MutableState<Viaje?>, stateF as MutableState<List<Pregunta>>,
        )
    }
}
