/*
 * Looks for trips in the gallery in three ways that share one set of states: an automatic pass
 * once media permission is granted, an optional location pass with a progress bar, and a pass over
 * photos the user picks. Place names for the cards go into lugares by candidate index, loaded by
 * PantallaDetectarCargarLugares after a search. Each card gets its name plus the creando, error
 * and estado states and alAbrirViaje. When the automatic pass finds nothing, a gallery summary is
 * loaded for the explanation card.
 */
package com.cyvizo.memoviaje

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Detectar viajes: con permiso para ver la galería busca los días con muchas más fotos de lo
 * normal y muestra cada viaje candidato con el nombre de su lugar; si no hay ninguno, explica por
 * qué. También puede buscar por ubicación o entre las fotos que se elijan.
 */
@Composable
fun PantallaDetectar(alVolver: () -> Unit, alAbrirViaje: (String) -> Unit) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    // From API 33 the image-specific permission is asked for; older versions use the storage read
    // permission.
    val permiso = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    // Checked once on first composition; after that, only the permission callback changes it,
    // which restarts the effect below.
    val permitido = remember { mutableStateOf(ContextCompat.checkSelfPermission(contexto, permiso) == PackageManager.PERMISSION_GRANTED) }
    val candidatos = remember { mutableStateOf(emptyList<ViajeCandidato>()) }
    // Keyed by position in candidatos, not by candidate.
    val lugares = remember { mutableStateOf(emptyMap<Int, String>()) }
    val resumen = remember { mutableStateOf<ResumenGaleria?>(null) }
    val buscando = remember { mutableStateOf(false) }
    val sinViajes = remember { mutableStateOf(false) }
    // null means no measured search is running; any value shows the second bar and disables both
    // search buttons.
    val progreso = remember { mutableStateOf<Float?>(null) }
    // Set after a successful location search, which hides that button from then on.
    val afinado = remember { mutableStateOf(false) }
    val creando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val estado = remember { mutableStateOf("") }
    val pedirPermiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
        permitido.value = concedido
        if (!concedido) error.value = "Sin permiso para ver tus fotos no puedo buscar viajes en ellas."
    }
    val selector = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { elegidas ->
        if (elegidas.isNotEmpty()) alcance.launch {
            // An empty pick is ignored; otherwise the selection is processed with the same states
            // the other searches use.
            PantallaDetectarSelector(elegidas, contexto, alcance, error, estado, progreso, candidatos, lugares, afinado)()
        }
    }
    // Con permiso, la detección rápida; sin él, se pide (concedido ya, no sale nada).
    LaunchedEffect(permitido.value) {
        // Without permission the effect only asks for it and returns; a grant changes permitido
        // and relaunches this effect.
        if (!permitido.value) { pedirPermiso.launch(permiso); return@LaunchedEffect }
        error.value = ""
        buscando.value = true
        try {
            candidatos.value = Galeria.detectarViajes(contexto)
            sinViajes.value = candidatos.value.isEmpty()
            // With no candidates, the summary is loaded for the explanation card. Otherwise names
            // load in a child coroutine, so buscando turns false without waiting for them.
            if (sinViajes.value) resumen.value = Galeria.resumen(contexto)
            else launch { PantallaDetectarCargarLugares(candidatos, contexto, lugares)() }
        } catch (e: Exception) {
            // Any exception ends up here, and finally clears buscando in both outcomes.
            error.value = e.message ?: "No he podido mirar tus fotos"
        } finally {
            buscando.value = false
        }
    }
    Pagina {
        TextButton(onClick = alVolver) { Text("← Biblioteca", color = Crema2) }
        Cabecera("Detectar viajes", "Busco en tu galería los días seguidos con muchas más fotos de lo normal.")
        if (!permitido.value) {
            Button(onClick = { pedirPermiso.launch(permiso) }, modifier = Modifier.fillMaxWidth()) { Text("Dar permiso") }
        }
        if (buscando.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        progreso.value?.let { hecho -> LinearProgressIndicator(progress = { hecho }, modifier = Modifier.fillMaxWidth()) }
        Aviso(error.value, error = true)
        Aviso(estado.value)
        // Candidate i shows lugares[i], or an empty name until that index has loaded.
        candidatos.value.forEachIndexed { i, c ->
            Card(Modifier.fillMaxWidth().padding(top = 12.dp), colors = CardDefaults.cardColors(containerColor = Carbon2)) {
                PantallaDetectarCardContent(c, lugares.value[i] ?: "", alcance, contexto, alAbrirViaje, creando, error, estado)
            }
        }
        // sinViajes is not reset by later searches, so also requiring an empty list hides this
        // card once candidates appear.
        if (sinViajes.value && candidatos.value.isEmpty()) {
            Card(Modifier.fillMaxWidth().padding(top = 12.dp), colors = CardDefaults.cardColors(containerColor = Carbon2)) {
                PantallaDetectarContenido(alVolver, resumen)
            }
        }
        if (permitido.value && !afinado.value) {
            OutlinedButton(
                onClick = {
                    alcance.launch {
                        // Lee el GPS de cada foto (lo guardado en CacheGps no se vuelve a leer).
                        error.value = ""; estado.value = "Mirando dónde hiciste cada foto…"; progreso.value = 0f
                        try {
                            // A total of 0 counts as done (1f) so there is no division by zero;
                            // for example, 30 of 120 photos gives 0.25.
                            candidatos.value = Galeria.detectarPorUbicacion(contexto) { hecho, total -> progreso.value = if (total == 0) 1f else hecho.toFloat() / total }
                            // Old names are dropped because their indexes refer to the previous
                            // list.
                            lugares.value = emptyMap(); afinado.value = true
                            estado.value = if (candidatos.value.isEmpty()) "No hay días seguidos lejos de casa en tus fotos con ubicación." else ""
                        } catch (e: Exception) {
                            error.value = e.message ?: "No he podido leer dónde están tus fotos"
                        } finally {
                            // Clearing progreso re-enables both buttons whether the search
                            // succeeded or failed.
                            progreso.value = null
                        }
                        // Names are reloaded even after a failure, for whatever list candidatos
                        // then holds.
                        PantallaDetectarCargarLugares(candidatos, contexto, lugares)()
                    }
                },
                enabled = !buscando.value && progreso.value == null, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) { Text("Buscar por ubicación") }
        }
        // Only a measured search blocks the picker; it can still be opened while the automatic
        // pass runs.
        OutlinedButton(
            onClick = { selector.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = progreso.value == null, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Elegir las fotos") }
    }
}
