/*
 * Draws the lower sections of a trip page inside the caller's column: sharing with a link and its
 * open counts, exporting, the video and the cards, per-day video and card, route recording,
 * deleting the trip and a fault report. It reads the trip from the viaje state it shares with
 * PantallaViaje. Server answers come back through alActualizado or the helpers it calls, so the
 * caller redraws too. Each section keeps its own remembered flags, and each dialog is composed
 * while its flag is true.
 */
package com.cyvizo.memoviaje

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

/**
 * La segunda parte de la pantalla de un viaje: compartir, exportar, vídeo, tarjetas, días,
 * recorrido, borrar e informar de un fallo. Los errores van a `error` salvo los de un diálogo.
 */
@Composable
fun ColumnScope.PantallaViajeAcciones(viajeId: String, viaje: MutableState<Viaje?>, error: MutableState<String>, alVolver: () -> Unit) {
    // Returns before composing anything while the trip is not loaded. None of the sections below,
    // nor their remembered state, exist until then.
    val v = viaje.value ?: return
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    // Writing the answer into the shared state is how a change made here also reaches
    // PantallaViaje.
    val alActualizado: (Viaje) -> Unit = { viaje.value = it }
    val titulo = @Composable { t: String -> Text(t, color = Crema, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 18.dp)) }

    // ---------- compartir ----------
    val compartiendo = remember { mutableStateOf(false) }
    val guardando = remember { mutableStateOf(false) }
    val revocando = remember { mutableStateOf(false) }
    val confirmandoRevocar = remember { mutableStateOf(false) }
    val errorCompartir = remember { mutableStateOf("") }
    // The three visibility toggles are seeded once from the trip. A later change to viaje does not
    // reset them while this stays composed.
    val diario = remember { mutableStateOf(v.compartirDiario) }
    val mapa = remember { mutableStateOf(v.compartirMapa) }
    val fotos = remember { mutableStateOf(v.compartirFotos) }
    // Expiry in days, 30 by default. Null is the «Sin caducidad» choice.
    val dias = remember { mutableStateOf<Int?>(30) }
    val aperturas = remember { mutableStateOf<Aperturas?>(null) }
    // La página compartida vive en <servidor>/c/<token> (urlAbsoluta ya pone la barra).
    val url = v.shareToken?.let { Api.urlAbsoluta("c/$it") }
    titulo("Compartir y guardar")
    // Clears the dialog's previous error before opening it again.
    Button(onClick = { errorCompartir.value = ""; compartiendo.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Compartir") }
    // Con enlace, cada vez que se abre el diálogo se mira cuántas veces lo han abierto.
    LaunchedEffect(compartiendo.value, url) {
        // The effect restarts when the dialog opens or closes and when the link changes, but it
        // only fetches while the dialog is open and a link exists. aperturas is not cleared on
        // close, so the last count shows until a new one arrives.
        if (compartiendo.value && url != null) {
            try { aperturas.value = Api.aperturasDe(viajeId) } catch (e: Exception) { errorCompartir.value = e.message ?: "Error" }
        }
    }
    // Cannot be dismissed while guardando is true.
    if (compartiendo.value) AlertDialog(
        onDismissRequest = { if (!guardando.value) compartiendo.value = false },
        containerColor = Crema,
        title = { Text("Compartir el viaje", color = Tinta) },
        text = {
            Column {
                Text("Qué se ve", color = Tinta)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each button flips its own state and turns Oro while on.
                    listOf("Diario" to diario, "Mapa" to mapa, "Fotos" to fotos).forEach { (et, s) ->
                        Button(onClick = { s.value = !s.value }, colors = ButtonDefaults.buttonColors(containerColor = if (s.value) Oro else Carbon2)) { TextoBoton(et, s.value) }
                    }
                }
                Text("Caduca", color = Tinta, modifier = Modifier.padding(top = 8.dp))
                Row {
                    // A choice is marked when it equals dias, null included, so «Sin caducidad» is
                    // marked when dias is null.
                    listOf(7 to "7 días", 30 to "30 días", null to "Sin caducidad").forEach { (d, et) ->
                        TextButton(onClick = { dias.value = d }) { DialogoCompartirEtiqueta(et, dias.value == d) }
                    }
                }
                // With no shareToken there is no url. The link, its counts, the revoke button and
                // «Cerrar» are all left out.
                if (url != null) {
                    Text(url, color = Madera, modifier = Modifier.padding(top = 8.dp))
                    // Example: total 5, hoy 1, aparatos 2 and no ultimaVez reads «Aperturas: 5 ·
                    // hoy: 1 · aparatos: 2». The last-seen part, and its device in parentheses, is
                    // appended only when present.
                    aperturas.value?.let { a ->
                        Text(
                            "Aperturas: ${a.total} · hoy: ${a.hoy} · aparatos: ${a.aparatos}" +
                                (a.ultimaVez?.let { " · la última: $it" + (a.ultimoAparato?.let { d -> " ($d)" } ?: "") } ?: ""),
                            color = Tinta, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only asks for confirmation; the revoke runs from the dialog below. The
                    // button is off while saving or revoking.
                    TextButton(onClick = { confirmandoRevocar.value = true }, enabled = !guardando.value && !revocando.value) {
                        Text("Anular el enlace", color = Madera)
                    }
                }
                Aviso(errorCompartir.value, true)
            }
        },
        confirmButton = { DialogoCompartirAccion(alcance, viajeId, alActualizado, guardando, revocando, errorCompartir, diario, mapa, fotos, dias, url) },
        dismissButton = {
            DialogoCompartirCopiar(url, LocalClipboardManager.current, { compartiendo.value = false }, guardando)
            if (url != null) TextButton(onClick = { compartiendo.value = false }) { Text("Cerrar", color = Tinta) }
        },
    )
    // Drawn as a second dialog while the share dialog stays open. DialogoCompartirRevocar receives
    // both confirmandoRevocar and errorCompartir.
    if (confirmandoRevocar.value) AlertDialog(
        onDismissRequest = { confirmandoRevocar.value = false },
        containerColor = Crema,
        text = { Text("¿Anular el enlace? Quien lo tenga dejará de ver el viaje.", color = Tinta) },
        confirmButton = {
            TextButton(onClick = { alcance.launch { DialogoCompartirRevocar(viajeId, alActualizado, revocando, confirmandoRevocar, errorCompartir) } }, enabled = !revocando.value) {
                DialogoCompartirAnular(revocando)
            }
        },
        dismissButton = { TextButton(onClick = { confirmandoRevocar.value = false }) { Text("Cancelar", color = Tinta) } },
    )

    // ---------- exportar, vídeo y tarjetas ----------
    val ocupado = remember { mutableStateOf(false) }
    // ocupado and estado are shared by the three exports, the video and the cards. Only one of
    // them can be started at a time, and all report progress on the same line.
    val estado = remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each entry pairs the button label with the format string passed to exportarConProgreso.
        listOf("ZIP" to "zip", "GPX" to "gpx", "Página web" to "html").forEach { (et, formato) ->
            OutlinedButton(onClick = { alcance.launch { exportarConProgreso(et, contexto, viajeId, formato, ocupado, estado, error, viaje) } }, enabled = !ocupado.value) { Text(et) }
        }
    }
    // Video format passed with the request; «reel», labelled vertical, by default.
    val formatoVideo = remember { mutableStateOf("reel") }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf("reel" to "Vertical", "horizontal" to "Horizontal").forEach { (f, et) ->
            Button(onClick = { formatoVideo.value = f }, colors = ButtonDefaults.buttonColors(containerColor = if (formatoVideo.value == f) Oro else Carbon2)) { TextoBoton(et, formatoVideo.value == f) }
        }
    }
    Button(onClick = { alcance.launch { pedirVideoYCompartir(viajeId, contexto, ocupado, formatoVideo, estado, viaje, error) } }, enabled = !ocupado.value, modifier = Modifier.fillMaxWidth()) {
        Text("Hacer el vídeo")
    }
    val tarjetas = remember { mutableStateOf<List<Api.Tarjeta>>(emptyList()) }
    Button(onClick = {
        alcance.launch {
            // Clears the shared error first. The progress callback writes each message into
            // estado. The finally block resets ocupado and estado whether the request worked or
            // failed.
            ocupado.value = true; error.value = ""
            try { tarjetas.value = Api.pedirTarjetas(viajeId) { estado.value = it } } catch (e: Exception) { error.value = e.message ?: "Error" }
            finally { ocupado.value = false; estado.value = "" }
        }
    }, enabled = !ocupado.value, modifier = Modifier.fillMaxWidth()) { Text("Hacer las tarjetas") }
    if (estado.value.isNotBlank()) Text(estado.value, color = Crema2, style = MaterialTheme.typography.bodySmall)
    // Holds the cards from the last successful request; a failure keeps the previous list.
    val lista = tarjetas.value
    val compartirTarjeta: (Api.Tarjeta) -> Unit = { t ->
        alcance.launch {
            // Tapping a card downloads its image and passes it to Exportador with the trip name
            // and the card title. Any failure goes to the shared error.
            try { Exportador.compartirTarjeta(contexto, Api.descargarTarjeta(t.url), v.nombre, t.titulo) } catch (e: Exception) { error.value = e.message ?: "Error" }
        }
    }
    if (lista.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed through TiraTarjetasKey on each card's n.
        items(lista.size, key = TiraTarjetasKey({ it.n }, lista), contentType = TiraTarjetasContentType(TiraTarjetasContentTypeNull, lista)) { i ->
            Column(Modifier.width(120.dp).clickable(onClick = CompartirTarjeta(compartirTarjeta, lista[i]))) {
                // La tarjeta se baja con la sesión.
                val pedido = ImageRequest.Builder(contexto).data(lista[i].url).apply { Api.cookie?.let { addHeader("Cookie", it) } }.build()
                // The Cookie header is added only when Api.cookie is set; otherwise the image is
                // requested without it.
                AsyncImage(model = pedido, contentDescription = lista[i].titulo, modifier = Modifier.size(120.dp))
                Text(lista[i].titulo, color = Crema2, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // ---------- por días ----------
    val diaEnCurso = remember { mutableStateOf<String?>("") }
    val estadoDia = remember { mutableStateOf("") }
    val diaAbierto = remember { mutableStateOf<String?>(null) }
    // One row per distinct day, taken as the first 10 characters of horaInicio in stop order.
    // Stops without horaInicio add nothing. Two stops on one day and one on the next give two
    // rows.
    val diasViaje = v.paradas.mapNotNull { it.horaInicio?.take(10) }.distinct()
    if (diasViaje.isNotEmpty()) titulo("Por días")
    diasViaje.forEach { dia ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(dia, color = Crema, modifier = Modifier.weight(1f))
            // Tapping the open day closes it, and tapping another day replaces it, so at most one
            // day shows its buttons.
            TextButton(onClick = { diaAbierto.value = if (diaAbierto.value == dia) null else dia }) {
                // Only the day in progress shows estadoDia; every other day gets an empty string.
                DiaPlegableButtonContent(if (diaEnCurso.value == dia) estadoDia.value else "")(this)
            }
        }
        if (diaAbierto.value == dia) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // diaEnCurso starts as an empty string, and null and empty both count as idle. While
            // any day's request runs, the buttons of every day are disabled.
            listOf("video" to "Vídeo del día", "tarjeta" to "Tarjeta del día").forEach { (que, et) ->
                OutlinedButton(onClick = { alcance.launch { pedirYCompartirDia(viajeId, que, dia, contexto, diaEnCurso, estadoDia, viaje, error) } }, enabled = diaEnCurso.value.isNullOrEmpty()) { Text(et) }
            }
        }
    }

    // ---------- el recorrido ----------
    if (v.puedeEstarEnCurso()) {
        // This section exists only when puedeEstarEnCurso is true. grabando starts true if
        // ServicioRuta already records this trip.
        val grabando = remember { mutableStateOf(ServicioRuta.viajeEnCurso == viajeId) }
        val explicando = remember { mutableStateOf(false) }
        // From API 29, background location is a separate permission, so it is requested and
        // checked only there. Below 29 it counts as granted.
        val pideSiempre = Build.VERSION.SDK_INT >= 29
        val permisos = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            if (pideSiempre) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null,
        )
        // Permission checks run at composition time and are not remembered.
        val tiene = { p: String -> ContextCompat.checkSelfPermission(contexto, p) == PackageManager.PERMISSION_GRANTED }
        // The grant result goes to RespuestaPermisosRuta with the same grabando and explicando
        // states the card uses.
        val lanzador = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            RespuestaPermisosRuta(pideSiempre, contexto, viajeId, grabando, explicando),
        )
        Card(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), colors = CardDefaults.cardColors(containerColor = Carbon2)) {
            BotonEstoyDeViajeContent(
                contexto, tiene(Manifest.permission.ACCESS_FINE_LOCATION),
                !pideSiempre || tiene(Manifest.permission.ACCESS_BACKGROUND_LOCATION), viajeId, grabando, explicando,
            )(this)
        }
        // The explanation comes before the system request. «Dar permiso» closes it and asks for
        // every permission in permisos at once.
        if (explicando.value) AlertDialog(
            onDismissRequest = { explicando.value = false },
            containerColor = Crema,
            title = { Text("Necesito tu ubicación", color = Tinta) },
            text = {
                Text(
                    "Para guardar por dónde pasáis miro dónde estás cada 2 minutos, también con la app cerrada. " +
                        "Dale permiso de ubicación y elige «Permitir siempre».",
                    color = Tinta,
                )
            },
            confirmButton = { TextButton(onClick = { explicando.value = false; lanzador.launch(permisos.toTypedArray()) }) { Text("Dar permiso", color = Madera) } },
            dismissButton = { TextButton(onClick = { explicando.value = false }) { Text("Ahora no", color = Tinta) } },
        )
    }

    // ---------- borrar e informar ----------
    val confirmandoBorrado = remember { mutableStateOf(false) }
    // Opens a confirmation. The delete runs only from its «Borrar», through borrarViajeConfirmado,
    // which also receives alVolver.
    TextButton(onClick = { confirmandoBorrado.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 18.dp)) {
        Text("Borrar el viaje", color = MaterialTheme.colorScheme.error)
    }
    // Sobre Carbon2, porque ConfirmacionBorrado escribe en Crema2.
    if (confirmandoBorrado.value) AlertDialog(
        onDismissRequest = { confirmandoBorrado.value = false },
        containerColor = Carbon2,
        title = { Text("¿Borrar el viaje?", color = Crema) },
        text = { ConfirmacionBorrado(viaje) },
        confirmButton = { TextButton(onClick = { alcance.launch { borrarViajeConfirmado(viajeId, alVolver, error, confirmandoBorrado) } }) { Text("Borrar", color = Terracota) } },
        dismissButton = { TextButton(onClick = { confirmandoBorrado.value = false }) { Text("Cancelar", color = Crema) } },
    )
    val informando = remember { mutableStateOf(false) }
    val textoFallo = remember { mutableStateOf("") }
    val errorFallo = remember { mutableStateOf("") }
    // enviando is set before the send starts, so the button turns off at once. The lambda given to
    // enviarInformeFallo closes the dialog, empties the text and clears enviando.
    val enviando = remember { mutableStateOf(false) }
    // Opening clears the previous error but keeps any text typed before.
    TextButton(onClick = { errorFallo.value = ""; informando.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text("Informar de un fallo", color = Crema2)
    }
    if (informando.value) AlertDialog(
        onDismissRequest = { informando.value = false },
        containerColor = Crema,
        title = { Text("Informar de un fallo", color = Tinta) },
        text = {
            Column {
                // Text colours are set to Tinta because the dialog sits on Crema.
                OutlinedTextField(
                    textoFallo.value, { textoFallo.value = it }, label = { Text("¿Qué ha pasado?") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Tinta, unfocusedTextColor = Tinta, unfocusedLabelColor = Madera),
                )
                Aviso(errorFallo.value, true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                enviando.value = true; errorFallo.value = ""
                alcance.launch { enviarInformeFallo("viaje", { informando.value = false; textoFallo.value = ""; enviando.value = false }, textoFallo, errorFallo, enviando) }
            }, enabled = !enviando.value) { EtiquetaEnviar(enviando) }
        },
        dismissButton = { TextButton(onClick = { informando.value = false }) { Text("Cancelar", color = Tinta) } },
    )
}
