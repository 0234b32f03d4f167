package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState

// Ubica los lugares de los mejores candidatos.
private fun pantallaDetectarUbicarMejores(
    contexto: Context,
    mejores: List<ViajeCandidato>,
    lugares: MutableState<Map<Int, String>>
) = (suspend {
    // Same lookup as for all candidates, limited to the given list.
    pantallaDetectarUbicar(contexto, lugares, mejores)
})
