package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Adapter for a photo-list callback: forwards the list, with the captured scope, context and six
 * states, to onListResult.
 */
class MainActivityLambda4(
    val scope: CoroutineScope,
    val context: Context,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val stateE: MutableState<*>,
    val stateF: MutableState<*>,
) : (List<Foto>) -> Unit {
    override fun invoke(result: List<Foto>) {
        onListResult(scope, context, stateA, stateB, stateC, stateD, stateE, stateF, result)
    }
}
