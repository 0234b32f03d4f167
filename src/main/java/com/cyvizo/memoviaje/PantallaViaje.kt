/*
 * Shows one trip and lets the user act on it. A LaunchedEffect loads the trip and its questions
 * into remembered states. Those same MutableState objects are handed to helpers: the picker
 * callback, the question card, naming, diary and settings helpers, the viewer and the stop
 * dialogs. They write results back, so the screen redraws from what they store. The burst card is
 * driven by rafagaPendiente, and the viewer and the stop editor are composed after Pagina as
 * overlays keyed on viendo and editando. PantallaViajeAcciones draws the remaining sections from
 * the same viaje and error.
 */
package com.cyvizo.memoviaje

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Un viaje: sus paradas con sus fotos, añadir fotos, las preguntas, el diario y los ajustes.
 * El resto de secciones (compartir, exportar, …) las pinta PantallaViajeAcciones.
 */
@Composable
fun PantallaViaje(id: String, alVolver: () -> Unit) {
    val alcance = rememberCoroutineScope()
    val contexto = LocalContext.current
    val viaje = remember { mutableStateOf<Viaje?>(null) }
    val error = remember { mutableStateOf("") }
    val estado = remember { mutableStateOf("") }
    // ocupado is handed to the picker callback and to the naming and diary helpers. The buttons
    // for all three are disabled while it is true.
    val ocupado = remember { mutableStateOf(false) }
    val preguntas = remember { mutableStateOf(emptyList<Pregunta>()) }
    // Index of the question on show. The card reads it through getOrNull, so once it runs past the
    // end of preguntas, or preguntas is empty, no question card is drawn.
    val iPregunta = remember { mutableStateOf(0) }
    val respuesta = remember { mutableStateOf("") }
    // Non-null while a burst proposal waits for an answer. The card below stays on screen until
    // this is set back to null.
    val rafagaPendiente = remember { mutableStateOf<PropuestaRafagas?>(null) }
    // Viewer request: the photos of one stop, the index tapped, and the day as the first 10
    // characters of horaInicio. Null keeps the viewer closed.
    val viendo = remember { mutableStateOf<Triple<List<Foto>, Int, String>?>(null) }
    val diario = remember { mutableStateOf("") }
    // The stop being edited. Non-null opens the edit dialog drawn after Pagina.
    val editando = remember { mutableStateOf<Parada?>(null) }
    val ajustes = remember { mutableStateOf(false) }
    // Keyed on id, so it reruns for a different trip. A failed load leaves viaje null and puts the
    // message in error. The questions are still requested after a failed load, and any failure
    // there just yields an empty list.
    LaunchedEffect(id) {
        try {
            viaje.value = Api.obtenerViaje(id)
            // The diary is copied in once here. Later typing only changes this local state until
            // guardarDiarioViaje is called with it.
            diario.value = viaje.value?.diario.orEmpty()
        } catch (e: Exception) {
            error.value = e.message ?: "Error"
        }
        preguntas.value = runCatching { Api.preguntas(id) }.getOrDefault(emptyList())
    }
    // Registered on every composition, as rememberLauncherForActivityResult requires. The picked
    // images go to RespuestaSelectorFotos together with every state it is given, rafagaPendiente
    // included.
    val elegirFotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
        RespuestaSelectorFotos(alcance, ocupado, error, contexto, estado, rafagaPendiente, id, viaje, preguntas),
    )
    val tarjeta = CardDefaults.cardColors(containerColor = Carbon2)
    Pagina {
        TextButton(alVolver) { Text("← Biblioteca", color = Crema2) }
        // While the trip is null, only the back link, the two notices and PantallaViajeAcciones
        // are composed.
        val v = viaje.value
        if (v != null) {
            Cabecera(v.nombre, destinoYFechas(v.destino, v.fechaInicio, v.fechaFin))
            if (v.portada != null) {
                AsyncImage(
                    Api.urlAbsoluta(v.portada), "Portada", Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Aviso(error.value, true)
        Aviso(estado.value)
        if (v != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The picker is limited to images, and the button is off while ocupado is true.
                Button(
                    onClick = { elegirFotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !ocupado.value,
                ) { Text("Añadir fotos") }
                TextButton(onClick = { ajustes.value = true }) { Text("Ajustes", color = Amber) }
            }
            // La propuesta de ráfagas espera aquí la respuesta de importarFotos.
            rafagaPendiente.value?.let { p ->
                Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = tarjeta) {
                    Column(Modifier.padding(12.dp)) {
                        // Example: 40 photos in 6 bursts with 12 near-duplicates reads «Ráfagas
                        // encontradas: 6. 12 de 40 fotos…».
                        Text(
                            "Ráfagas encontradas: ${p.numGrupos}. ${p.apartadas} de ${p.totalFotos} fotos son casi iguales a la mejor de su ráfaga.",
                            color = Crema,
                        )
                        val clave = ClaveElemento<FotoLeida>({ it.id }, p.ejemplo)
                        LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // An item whose clave is null falls back to its position as the key.
                            items(p.ejemplo.size, key = { clave(it) ?: it }, contentType = TipoElemento(TipoNulo, p.ejemplo)) {
                                FilaRafaga(p.ejemplo, p, it)
                            }
                        }
                        Row {
                            // The first button shows totalFotos minus apartadas (28 in the example
                            // above) and completes respuesta with true. The text button completes
                            // it with false.
                            Button(
                                onClick = { p.respuesta.complete(true) },
                                colors = ButtonDefaults.buttonColors(containerColor = Crema),
                            ) { EtiquetaQuedan(p.totalFotos - p.apartadas) }
                            TextButton(onClick = { p.respuesta.complete(false) }) { EtiquetaSubirTodas(p) }
                        }
                    }
                }
            }
            preguntas.value.getOrNull(iPregunta.value)?.let { pregunta ->
                Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = tarjeta) {
                    PreguntaContent(pregunta, respuesta, alcance, id, iPregunta, viaje, preguntas, error).run { Content() }
                }
            }
            // Counts stops with a blank lugar. With 2 blank out of 5, the button is drawn with 2;
            // with none, it is not drawn.
            val sinNombre = v.paradas.count { it.lugar.isBlank() }
            if (sinNombre > 0) {
                TextButton(onClick = { alcance.launch { nombrarParadasEnViaje(id, ocupado, viaje, error) } }, enabled = !ocupado.value) {
                    TextoBuscarNombre(sinNombre)
                }
            }
            v.paradas.forEachIndexed { k, parada ->
                Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = tarjeta) {
                    Column(Modifier.padding(12.dp)) {
                        Text(parada.lugar.ifBlank { "Sin nombre" }, color = Crema, style = MaterialTheme.typography.titleMedium)
                        // Keeps the first 16 characters of each timestamp (date plus hours and
                        // minutes) and turns the T into a space. When both times exist they are
                        // joined by an en dash; otherwise only the one present shows.
                        Text(
                            listOfNotNull(parada.horaInicio, parada.horaFin).joinToString(" – ") { it.take(16).replace('T', ' ') },
                            color = Crema2, style = MaterialTheme.typography.bodySmall,
                        )
                        if (parada.nota.isNotBlank()) Text(parada.nota, color = Crema2)
                        // Tapping photo i opens the viewer on this stop's photos at i, with the
                        // day cut from horaInicio, or empty when there is none.
                        CollageParada(parada.fotos) { i -> viendo.value = Triple(parada.fotos, i, parada.horaInicio?.take(10).orEmpty()) }
                        // Reordering sends the full id list. Example: ids a, b, c with «Subir» on
                        // b (k=1): removeAt(1) leaves a, c, and add(0, b) gives b, a, c. The
                        // enabled check keeps destino inside the list; «Bajar» on the last stop
                        // would otherwise call add past the end and throw.
                        Row {
                            // Subir o bajar cambia el orden entero de las paradas en el servidor.
                            listOf("Subir" to k - 1, "Bajar" to k + 1).forEach { (texto, destino) ->
                                TextButton(
                                    onClick = {
                                        val orden = v.paradas.map { it.id }.toMutableList()
                                        orden.add(destino, orden.removeAt(k))
                                        alcance.launch {
                                            // The server's reply replaces the whole trip, so the
                                            // new order appears only after it answers. A failure
                                            // keeps the old order and sets error.
                                            try { viaje.value = Api.reordenarParadas(id, orden) } catch (e: Exception) { error.value = e.message ?: "Error" }
                                        }
                                    },
                                    enabled = destino in v.paradas.indices,
                                ) { Text(texto) }
                            }
                            TextButton(onClick = { editando.value = parada }) { Text("Editar", color = Amber) }
                        }
                    }
                }
            }
            // Both actions share diario. Generating is blocked while ocupado is true, but saving
            // is not.
            Row(Modifier.padding(top = 14.dp)) {
                TextButton(onClick = { alcance.launch { generarDiarioEnViaje(id, ocupado, diario, error) } }, enabled = !ocupado.value) {
                    TextoAccionDiario(diario)
                }
                TextButton(onClick = { alcance.launch { guardarDiarioViaje(id, diario) } }) { Text("Guardar el diario") }
            }
            OutlinedTextField(diario.value, { diario.value = it }, Modifier.fillMaxWidth(), label = { Text("Diario") })
            // These states are remembered inside the if, so they are created when the dialog
            // opens, seeded from the trip at that moment, and dropped when it closes. Reopening
            // seeds them again.
            if (ajustes.value) {
                val nombre = remember { mutableStateOf(v.nombre) }
                val destino = remember { mutableStateOf(v.destino) }
                val fechaInicio = remember { mutableStateOf(v.fechaInicio.orEmpty()) }
                val fechaFin = remember { mutableStateOf(v.fechaFin.orEmpty()) }
                val personasElegidas = remember { mutableStateOf(v.personas.map { it.id }.toSet()) }
                val guardando = remember { mutableStateOf(false) }
                val errorAjustes = remember { mutableStateOf("") }
                // Outside taps and back do nothing while guardando is true, so a save in flight is
                // not cut off. usePlatformDefaultWidth=false lets the dialog exceed the platform's
                // default width.
                Dialog({ if (!guardando.value) ajustes.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
                    Surface(color = Carbon) {
                        // The fourth argument stores a trip in viaje and closes the dialog.
                        DialogoAjustesViaje(
                            { ajustes.value = false }, alcance, id, { viaje.value = it; ajustes.value = false }, guardando,
                            nombre, destino, fechaInicio, fechaFin, personasElegidas, errorAjustes,
                        )
                    }
                }
            }
        }
        PantallaViajeAcciones(id, viaje, error, alVolver)
    }
    // Drawn after Pagina so it covers the whole page. A blank day is passed as null. The callback
    // hands a url and a day to cargarViaje, launched on the screen scope.
    viendo.value?.let { (fotos, i, dia) ->
        VisorFotos(fotos, i, id, dia.ifBlank { null }, { url, d -> alcance.launch { cargarViaje(id, url, d, viaje, viendo, error) } }) {
            viendo.value = null
        }
    }
    // Fuera de Pagina: el diálogo lleva el tema claro, con textos oscuros sobre Crema.
    editando.value?.let { parada ->
        val lugar = remember(parada) { mutableStateOf(parada.lugar) }
        // Keyed on parada, so editing a different stop seeds the fields again instead of keeping
        // the previous stop's text.
        val nota = remember(parada) { mutableStateOf(parada.nota) }
        // Coordinates are edited as text. A missing value starts as an empty field.
        val lat = remember(parada) { mutableStateOf(parada.lat?.toString().orEmpty()) }
        val lon = remember(parada) { mutableStateOf(parada.lon?.toString().orEmpty()) }
        val guardando = remember(parada) { mutableStateOf(false) }
        val borrando = remember(parada) { mutableStateOf(false) }
        val confirmandoBorrado = remember(parada) { mutableStateOf(false) }
        val errorParada = remember(parada) { mutableStateOf("") }
        // Shared by save and delete: stores the trip it receives and closes the dialog.
        val alTerminar: (Viaje) -> Unit = { viaje.value = it; editando.value = null }
        // Dismissal is ignored while a save or delete is running.
        AlertDialog(
            onDismissRequest = { if (!guardando.value && !borrando.value) editando.value = null },
            confirmButton = { DialogoEditarParadaGuardar(alcance, lugar, parada, id, nota, lat, lon, alTerminar, guardando, errorParada)() },
            dismissButton = { DialogoEditarParadaCerrar({ editando.value = null }, guardando)() },
            title = { Text("Editar la parada") },
            text = {
                Column {
                    OutlinedTextField(lugar.value, { lugar.value = it }, label = { Text("Lugar") }, singleLine = true)
                    OutlinedTextField(nota.value, { nota.value = it }, label = { Text("Nota") })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(lat.value, { lat.value = it }, Modifier.weight(1f), label = { Text("Latitud") }, singleLine = true)
                        OutlinedTextField(lon.value, { lon.value = it }, Modifier.weight(1f), label = { Text("Longitud") }, singleLine = true)
                    }
                    // Borrar pide confirmación: el segundo «Borrar» es el que borra.
                    if (confirmandoBorrado.value) Text("¿Borrar esta parada?", Modifier.padding(top = 8.dp), color = Tinta)
                    Row {
                        TextButton(
                            onClick = {
                                if (!confirmandoBorrado.value) confirmandoBorrado.value = true
                                else alcance.launch { DialogoEditarParadaBorrar(alTerminar, id, parada, borrando, errorParada, confirmandoBorrado)() }
                            },
                            enabled = !borrando.value,
                        ) { DialogoEditarParadaTextoBorrar(borrando)(this) }
                        // «No» disarms the confirmation, so the next «Borrar» only asks again.
                        if (confirmandoBorrado.value) TextButton(onClick = { confirmandoBorrado.value = false }) { Text("No", color = Tinta) }
                    }
                    // errorParada is the state handed to the save and delete helpers, and it is
                    // shown here inside the dialog.
                    Aviso(errorParada.value, true)
                }
            },
            containerColor = Crema,
        )
    }
}
