package com.cyvizo.memoviaje

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MainActivityLambda9(
    val scope: CoroutineScope,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val context: Context,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val key: String,
    val stateE: MutableState<*>,
    val stateF: MutableState<*>,
) : (List<Uri>) -> Unit {
    /**
     * Forwards a Uri list to onListSaved with the captured scope, context, key and six states, in
     * the constructor's order.
     */
    override fun invoke(result: List<Uri>) {
        onListSaved(scope, stateA, stateB, context, stateC, stateD, key, stateE, stateF, result)
    }
}
