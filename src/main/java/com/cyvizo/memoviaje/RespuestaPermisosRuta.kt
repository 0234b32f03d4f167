package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState

class RespuestaPermisosRuta(
    val pideSiempre: Boolean,
    val context: Context,
    val viajeId: String,
    val grabando: MutableState<Boolean>,
    val explicando: MutableState<Boolean>,
) : (Map<String, Boolean>) -> Unit {
    /**
     * Forwards a String-to-Boolean map result to tratarPermisosRuta with the captured flag, context,
     * trip id and two states.
     */
    override fun invoke(result: Map<String, Boolean>) {
        tratarPermisosRuta(pideSiempre, context, viajeId, grabando, explicando, result)
    }
}
