/*
 * Draws one library trip as a card that is clickable over its whole area, and builds the text line
 * shown under the trip's name. The cover appears only when the summary has one. The other lines
 * are read straight from ResumenViaje fields, except the second, which comes from destinoYFechas.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Un viaje de la biblioteca: portada, nombre, destino, fechas, paradas, fotos y estado. */
@Composable
fun TarjetaViaje(v: ResumenViaje, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Carbon2),
    ) {
        if (v.portada != null) {
            // Without a portada, no space is reserved. With one, the image fills the width and is
            // cropped to 16:9, using the URL built by Api.urlAbsoluta.
            AsyncImage(
                model = Api.urlAbsoluta(v.portada), contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop,
            )
        }
        Column(Modifier.padding(12.dp)) {
            Text(v.nombre, color = Crema, style = MaterialTheme.typography.titleMedium)
            // The dates are joined as given. Destino "Italia", inicio "2024-06-01" and fin null
            // give "Italia · 2024-06-01". A blank destino with no dates gives an empty line.
            Text(destinoYFechas(v.destino, v.fechaInicio, v.fechaFin), color = Crema2, style = MaterialTheme.typography.bodySmall)
            // Counts, kilometres and estado are shown as the server sent them, in a single line.
            Text("${v.numParadas} paradas · ${v.numFotos} fotos · ${v.kmEntreParadas} km · ${v.estado}", color = Oro, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** "Destino · inicio – fin", sin lo que falte: la línea de un viaje bajo su nombre. */
internal fun destinoYFechas(destino: String, inicio: String?, fin: String?): String =
    listOf(destino, listOfNotNull(inicio, fin).joinToString(" – ")).filter { it.isNotBlank() }.joinToString(" · ")
