/*
 * Wraps the place-name lookup as a suspend callable. Each call passes the candidate list as it is
 * at that moment to pantallaDetectarUbicar, together with the lugares state.
 */
package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PantallaDetectarCargarLugares(private val candidatos: MutableState<List<ViajeCandidato>>, private val contexto: Context, private val lugares: MutableState<Map<Int, String>>) : suspend () -> Unit {
  override suspend operator fun invoke() {
      pantallaDetectarUbicar(contexto, lugares, candidatos.value)
  }
}
