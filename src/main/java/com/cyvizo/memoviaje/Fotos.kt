/*
 * Shows a stop's photos as a collage and opens them in a full-screen swipe viewer that can offer
 * cover actions. Both composables first drop photos without a grande value. Indices passed to
 * alAbrir therefore count positions in that filtered list, which matches the list VisorFotos
 * builds when it gets the same photos. pilaRepartida picks the spread-out thumbnails stacked over
 * the collage's background scene, and ChapaVisor draws the pill buttons the viewer uses for its
 * cover choices.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlin.math.max

/**
 * Elige hasta [cuantas] fotos repartidas a lo largo de [resto].
 */
internal fun pilaRepartida(resto: List<Foto>, cuantas: Int = 3): List<Foto> {
    // With no more photos than requested, all of them come back in order. A non-positive cuantas
    // on a non-empty list gives an empty list.
    if (resto.size <= cuantas) return resto
    // Each pick is the last element of the k-th of cuantas roughly equal slices, so the final pick
    // is always the last photo: for 7 photos and 3 picks, k=1,2,3 give 7/3-1=1, 14/3-1=3 and
    // 21/3-1=6.
    return (1..cuantas).map { k ->
        resto[(k * resto.size / cuantas - 1).coerceAtMost(resto.size - 1)]
    }
}

/**
 * Collage de una parada: la escena grande de fondo y, apilada en la
 * esquina inferior derecha, hasta 3 miniaturas repartidas — nunca todas
 * seguidas. Tocar abre el visor.
 */
@Composable
fun CollageParada(fotos: List<Foto>, alAbrir: (Int) -> Unit) {
    // Keyed on fotos, so the filter reruns only when the list changes; photos without grande are
    // never shown or counted.
    val visibles = remember(fotos) { fotos.filter { it.grande != null } }
    // With nothing to show, the collage takes no space at all.
    if (visibles.isEmpty()) return
    val escena = visibles.first()
    // The scene is removed before spreading, so the stack draws only from position 1 onward of
    // visibles.
    val pila = remember(visibles) { pilaRepartida(visibles.drop(1)) }
    // Counts photos that are neither the background nor in the stack: 8 visible photos leave 7
    // after the scene, 3 are stacked and the badge reads +4.
    val ocultas = visibles.size - 1 - pila.size

    // A single photo gets a wider frame. Tapping outside the thumbnails opens the viewer at the
    // first photo.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .aspectRatio(if (visibles.size == 1) 16f / 10f else 4f / 3f)
            .clip(RoundedCornerShape(10.dp))
            .clickable { alAbrir(0) },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = Api.urlAbsoluta(escena.grande),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // With only the scene, no stack or badge is drawn.
        if (pila.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // indexOf finds the first element equal to foto. The k-th stacked photo cannot sit
                // before position k+1 in visibles, so the max keeps the index at least there.
                pila.forEachIndexed { k, foto ->
                    AsyncImage(
                        model = Api.urlAbsoluta(foto.pequena),
                        contentDescription = null,
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable {
                                // Abre por la foto pulsada (no más atrás que
                                // la anterior en la fila).
                                alAbrir(max(visibles.indexOf(foto), k + 1))
                            },
                        contentScale = ContentScale.Crop
                    )
                }
                // The badge tile opens the viewer at the start rather than at any hidden photo.
                if (ocultas > 0) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable { alAbrir(0) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "+$ocultas",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Visor de fotos en un diálogo, sobre fondo oscuro. Deslizar para pasar;
 * arriba, las acciones de portada (del viaje / del día); abajo, dónde
 * estás. Sin fotos que mostrar, se cierra.
 */
@Composable
fun VisorFotos(
    fotos: List<Foto>,
    i: Int = 0,
    viajeId: String? = null,
    dia: String? = null,
    alElegirPortada: ((url: String, dia: String?) -> Unit)? = null,
    alCerrar: () -> Unit
) {
    // Uses the same filter as the collage, so an index from CollageParada lines up when both get
    // the same photos.
    val visibles = remember(fotos) { fotos.filter { it.grande != null } }
    // With nothing to show, the close callback runs directly during composition and no dialog is
    // drawn.
    if (visibles.isEmpty()) {
        alCerrar()
        return
    }
    // remember has no key, so i is read only on first composition and later changes to i do not
    // move the viewer. The clamp turns an out-of-range i, such as 9 with 4 photos, into 3.
    var actual by remember { mutableIntStateOf(i.coerceIn(0, visibles.size - 1)) }
    // If the caller passes a shorter list while the viewer is open, the index is clamped again.
    if (actual > visibles.size - 1) actual = visibles.size - 1

    Dialog(
        onDismissRequest = alCerrar
    ) {
        // Taps on the backdrop or on the image close the viewer, since neither the image nor the
        // counter handles clicks. pointerInput is keyed on the photo count so the drag handler
        // restarts with the current bound.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xF20E0B09))
                .clickable(onClick = alCerrar)
                .pointerInput(visibles.size) {
                    // Un gesto = una foto.
                    var acumulado = 0f
                    // Horizontal pixel deltas add up during one drag and are judged only when it
                    // ends. A total of -60 moves forward one photo, -30 does nothing, and the sum
                    // resets for the next gesture. Both ends clamp, so swiping past the last photo
                    // stays on it.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            when {
                                // Deslizar a la izquierda = avanzar.
                                acumulado < -45f ->
                                    actual = (actual + 1).coerceAtMost(visibles.size - 1)
                                acumulado > 45f ->
                                    actual = (actual - 1).coerceAtLeast(0)
                            }
                            acumulado = 0f
                        },
                        onHorizontalDrag = { _, dx -> acumulado += dx }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // Uses Fit rather than Crop so the whole photo shows, unlike the collage.
            AsyncImage(
                model = Api.urlAbsoluta(visibles[actual].grande),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )
            // The cover chips appear only when both a trip id and a handler are given; the day
            // chip also needs dia.
            if (viajeId != null && alElegirPortada != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Passes the stored grande value, not the absolute URL used for display, with
                    // null as the day to mark the trip cover. The ?.let is needed because grande
                    // has a nullable type, even though the filter ensures a value here.
                    ChapaVisor("Portada del viaje") {
                        visibles[actual].grande?.let { alElegirPortada(it, null) }
                    }
                    if (dia != null) {
                        ChapaVisor("Portada del día") {
                            visibles[actual].grande?.let { alElegirPortada(it, dia) }
                        }
                    }
                }
            }
            // Shows a one-based position, so index 0 of 5 reads "1 de 5".
            Text(
                "${actual + 1} de ${visibles.size}",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 22.dp)
                    .background(Color(0x6B000000), RoundedCornerShape(999.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = Color(0xD1FFFFFF),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Alto mínimo 40dp (toque cómodo), no altura fija.
@Composable
private fun ChapaVisor(texto: String, alTocar: () -> Unit) {
    // Padding comes after clickable, so the whole pill, padding included, is the touch target. The
    // 999dp radius is capped at half the height, which gives round ends.
    Text(
        texto,
        modifier = Modifier
            .background(Color(0x7A000000), RoundedCornerShape(999.dp))
            .heightIn(min = 40.dp)
            .clickable(onClick = alTocar)
            .padding(horizontal = 15.dp, vertical = 11.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium
    )
}
