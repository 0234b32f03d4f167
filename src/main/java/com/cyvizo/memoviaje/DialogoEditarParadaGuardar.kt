/*
 * Draws the Save button of the stop-editing dialog and runs the save in alcance. It compares the
 * trimmed field texts with the stored stop and passes the trip from the last Api call to
 * alGuardado. If a call throws, it shows the message and enables the button again.
 */
package com.cyvizo.memoviaje

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DialogoEditarParadaGuardar(private val alcance: CoroutineScope, private val lugar: MutableState<String>, private val parada: Parada, private val viajeId: String, private val nota: MutableState<String>, private val lat: MutableState<String>, private val lon: MutableState<String>, private val alGuardado: (Viaje) -> Unit, private val guardando: MutableState<Boolean>, private val error: MutableState<String>) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        // Saving needs a non-blank place name, so a name made only of spaces keeps the button
        // disabled.
        val habilitado = !guardando.value && lugar.value.isNotBlank()
        val onClick: () -> Unit = remember(alcance, lugar, parada, viajeId, nota, lat, lon, alGuardado) {
            {
                alcance.launch {
                    guardando.value = true
                    error.value = ""
                    try {
                        // Only the fields that changed are sent; each call returns the updated trip
                        var viaje: Viaje? = null
                        if (lugar.value.trim() != parada.lugar) {
                            viaje = Api.renombrarParada(viajeId, parada.id, lugar.value.trim())
                        }
                        if (nota.value.trim() != parada.nota) {
                            viaje = Api.editarNotaParada(viajeId, parada.id, nota.value.trim())
                        }
                        // Text that does not parse as a number, such as "41,5" with a comma, gives
                        // null, and the location is then left as it is instead of failing.
                        val nuevaLat = lat.value.trim().toDoubleOrNull()
                        val nuevaLon = lon.value.trim().toDoubleOrNull()
                        // Both coordinates must parse and at least one must differ, so changing
                        // only lat to 40.0 still sends both values.
                        if (nuevaLat != null && nuevaLon != null && !(nuevaLat == parada.lat && nuevaLon == parada.lon)) {
                            viaje = Api.corregirUbicacionParada(viajeId, parada.id, nuevaLat, nuevaLon)
                        }
                        // Nothing was changed: reload the trip to hand it back
                        alGuardado(viaje ?: Api.obtenerViaje(viajeId))
                    } catch (e: Exception) {
                        error.value = e.message ?: "No se ha podido guardar"
                        // guardando is reset only on failure; after a successful save it stays
                        // true while alGuardado takes over.
                        guardando.value = false
                    }
                }
            }
        }
        TextButton(onClick, enabled = habilitado) {
            Text(if (guardando.value) "Guardando…" else "Guardar", color = Tinta)
        }
    }
}
