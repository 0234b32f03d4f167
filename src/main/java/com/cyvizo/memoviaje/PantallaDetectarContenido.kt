/*
 * Renders the card body shown when trip detection finds nothing. It reads a shared ResumenGaleria
 * state that may still be null while the gallery is being scanned. The total photo count decides
 * which hints appear. Under 50, including a null summary counted as 0, adds the cloud-storage
 * hint. Above 0 adds the try-another-device hint, so counts from 1 to 49 show both. The back
 * button only calls the caller's alVolver.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Contenido de la tarjeta que se muestra cuando no se ha encontrado ningún viaje. */
@Composable
fun PantallaDetectarContenido(
  alVolver: () -> Unit,
  resumen: MutableState<ResumenGaleria?>,
) {
  Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
    Text("No he encontrado ningún viaje", color = Crema, style = MaterialTheme.typography.titleSmall)

    // La causa más probable, según cuántas fotos tiene el aparato en total.
    if ((resumen.value?.fotosTotales ?: 0) < 50) {
      Text("¿Tienes las fotos en Google Fotos?", color = Oro, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 10.dp))
      Text(
        "Si Google Fotos las guarda en la nube y las ha liberado de este aparato, aquí no hay nada que mirar: " +
          "solo puedo ver las fotos que están de verdad en el móvil.\n\n" +
          "Usa «Añadir fotos» dentro de un viaje: ese selector sí llega a Google Fotos y se las descarga al vuelo.",
        color = Crema2, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp),
      )
    }

    // While resumen is null this shows "Mirando…". Because resumen is a MutableState, Compose
    // recomposes the text once a summary is set.
    Text(resumen.value?.explicacion() ?: "Mirando…", color = Crema2, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))

    // A count of 0 or a still-null summary skips this hint. For example, 30 photos passes both
    // this check and the earlier under-50 check.
    if ((resumen.value?.fotosTotales ?: 0) > 0) {
      Text(
        "Es normal en una tablet o en un móvil de trabajo. Prueba en el móvil con el que hiciste las fotos del viaje, " +
          "o crea el viaje a mano y elige tú las fotos.",
        color = Crema2, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp),
      )
    }

    OutlinedButton(onClick = alVolver, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
      Text("Volver")
    }
  }
}
