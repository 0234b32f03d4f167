package com.cyvizo.memoviaje

import androidx.compose.runtime.MutableState

/** Borra el viaje y vuelve atrás; si falla, deja el error a la vista. */
internal suspend fun borrarViajeConfirmado(viajeId: String, alVolver: () -> Unit, error: MutableState<String>, confirmandoBorrado: MutableState<Boolean>) {
  // alVolver runs only after the delete succeeds; the confirmation closes either way.
  try { Api.borrarViaje(viajeId); alVolver() } catch (e: Exception) { error.value = e.message ?: "Error" } finally { confirmandoBorrado.value = false }
}
