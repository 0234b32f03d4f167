/*
 * Shows a warning that names the trip held in the shared state and says deleting it is permanent.
 */
package com.cyvizo.memoviaje

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Aviso de que borrar el viaje no tiene vuelta atrás. */
@Composable
internal fun ConfirmacionBorrado(viaje: MutableState<Viaje?>) {
  // If no trip is loaded or it has no name, the quotes stay empty instead of failing.
  val nombre = viaje.value?.nombre.orEmpty()
  Text(
    "Se borra \"$nombre\" con todas sus paradas, sin vuelta atrás. Si quieres guardarlo antes, cancela y descárgalo en ZIP.",
    color = Crema2, style = MaterialTheme.typography.bodyMedium,
  )
}
