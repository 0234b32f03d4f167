package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState

// Ubica los lugares de todos los candidatos detectados.
private fun pantallaDetectarUbicarCandidatos(
    contexto: Context,
    candidatos: MutableState<List<ViajeCandidato>>,
    lugares: MutableState<Map<Int, String>>
) = (suspend {
    // The list is read once when this runs, so later changes aren't located.
    val lista = candidatos.value
    pantallaDetectarUbicar(contexto, lugares, lista)
})
