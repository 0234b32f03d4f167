/*
 * Shows a card for starting or stopping the recording of a trip's route. Its heading, description
 * and button all follow the caller's shared grabando flag. When the flag is false, the button
 * starts ServicioRuta for viajeId if both location permissions are held, or sets explicando
 * instead. When it is true, the button stops the service. Each click writes one of these shared
 * flags, and the caller's recomposition then swaps the layout.
 */
package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * grabando and explicando are MutableState owned by the caller, so writes here reach whatever
 * reads them. The two permission booleans are values captured when this instance is built.
 */
internal class BotonEstoyDeViajeContent(
    private val context: Context,
    private val tieneUbicacion: Boolean,
    private val tieneSiempre: Boolean,
    private val viajeId: String,
    private val grabando: MutableState<Boolean>,
    private val explicando: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
          Text(
              text = if (grabando.value) "Estás de viaje 🧭" else "¿Estás de viaje ahora?",
              color = if (grabando.value) Color(0xFF2F6B44) else Oro,
              style = MaterialTheme.typography.titleSmall,
          )
          Text(
              text =
                  if (grabando.value)
                      "Voy guardando por dónde pasáis. Puedes cerrar la app y seguir a lo " +
                          "tuyo: al volver, el recorrido estará aquí."
                  else
                      "Si me dices que sí, guardo el recorrido mientras viajáis y al volver " +
                          "ya está el mapa hecho, sin que tengas que subir nada.",
              modifier = Modifier.padding(top = 6.dp),
              color = Crema2,
              style = MaterialTheme.typography.bodySmall,
          )
          if (grabando.value) {
            // The flag is cleared only after asking ServicioRuta to stop, which switches the card
            // back to the start button.
            OutlinedButton(
                onClick = {
                  ServicioRuta.parar(context)
                  grabando.value = false
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                content = { Text("⏹ Parar el recorrido") },
            )
            // This text only states the sampling interval to the user; nothing in this class sets
            // or enforces it.
            Text(
                text =
                    "Miro dónde estás cada 2 minutos, no a cada paso: así el móvil llega " +
                        "vivo a la noche.",
                modifier = Modifier.padding(top = 8.dp),
                color = Crema2,
                style = MaterialTheme.typography.bodySmall,
            )
          } else {
            Button(
                onClick = {
                  // Recording needs both location permissions; otherwise explain first.
                  if (tieneUbicacion && tieneSiempre) {
                    ServicioRuta.arrancar(context, viajeId)
                    // The flag is set right after the start request, without waiting for any
                    // result from the service.
                    grabando.value = true
                  } else {
                    // Example: with tieneUbicacion true but tieneSiempre false, the start branch
                    // is skipped, only explicando becomes true, and grabando stays false.
                    explicando.value = true
                  }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                content = { Text("📍 Guardar por dónde vamos") },
            )
          }
        }
  }
}
