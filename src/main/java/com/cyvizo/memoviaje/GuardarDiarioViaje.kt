package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

/** Guarda el diario del viaje; si falla, no avisa. */
internal suspend fun guardarDiarioViaje(viajeId: String, diario: MutableState<String>) {
  // Any failure is swallowed silently; the diary value is only read, never changed.
  runCatching { Api.guardarDiario(viajeId, diario.value) }
}
