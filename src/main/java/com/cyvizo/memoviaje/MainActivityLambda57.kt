package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState

class MainActivityLambda57(
    val flag: Boolean,
    val context: Context,
    val key: String,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
) : (Map<String, Boolean>) -> Unit {
    /**
     * Forwards a String-to-Boolean map result to handleMap with the captured flag, context, key
     * and two states.
     */
    override fun invoke(result: Map<String, Boolean>) {
        handleMap(flag, context, key, stateA, stateB, result)
    }
}
