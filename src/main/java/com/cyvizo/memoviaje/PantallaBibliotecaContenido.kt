/*
 * Composable body of the trip library, drawn into the caller's column: it shows the trip list, a
 * form to create a trip by hand, sign-out and account actions. All screen state arrives as
 * MutableState holders owned by the caller, and this function reads and writes them directly, so
 * values persist only as long as the caller keeps them. Trip creation and sign-out run as
 * coroutines in the caller's scope and reach Api. Gallery detection, the tools screen and account
 * deletion are left to callbacks or to the borrandoCuenta flag. Creation follows a fixed order:
 * set the busy flag, call Api.crearViaje, clear the form, then open the new trip.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Contenido de la biblioteca, pintado dentro de `Pagina` por [PantallaBiblioteca]. */
@Composable
fun ColumnScope.PantallaBibliotecaContenido(alDetectar: () -> Unit, alcance: CoroutineScope, alAbrirViaje: (String) -> Unit, alSalir: () -> Unit, alHerramientas: () -> Unit, viajes: MutableState<List<ResumenViaje>>, cargando: MutableState<Boolean>, error: MutableState<String>, nuevoNombre: MutableState<String>, nuevoDestino: MutableState<String>, nuevaFechaInicio: MutableState<String>, nuevaFechaFin: MutableState<String>, nuevasPersonas: MutableState<Set<String>>, creandoViaje: MutableState<Boolean>, borrandoCuenta: MutableState<Boolean>) {
    Spacer(Modifier.height(20.dp))
    // The empty-library subtitle appears only when the list is empty and no load is running, so it
    // does not flash during the first fetch.
    Cabecera("Tus recuerdos", if (viajes.value.isEmpty() && !cargando.value) "Aún no hay ningún viaje." else null)
    // Modo fundador: solo lo ve la cuenta marcada como fundadora.
    if (Api.usuarioActual?.esFundador == true) {
        Card(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), colors = CardDefaults.cardColors(containerColor = Carbon2)) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("✨ Esto es para ti", color = Crema, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Tu cuenta tiene la vía de los de siempre: crea viajes cuando quieras, con todo lo que hay. " +
                        "Nosotros veremos lo demás.",
                    color = Crema2, style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // The bar shows only while cargando is true, and it sits above the list.
    if (cargando.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // Aviso receives error.value even when it is empty, because the create action clears it to ""
    // before each attempt.
    Aviso(error.value, true)
    // Each card opens its trip by id through the same callback used after creation.
    viajes.value.forEach { v -> TarjetaViaje(v, { alAbrirViaje(v.id) }) }

    Spacer(Modifier.height(14.dp))
    // Camino principal: el móvil mira la galería y propone los viajes que
    // encuentre.
    Button(onClick = alDetectar, modifier = Modifier.fillMaxWidth()) {
        Text("Detectar viajes en mi galería")
    }
    Text(
        "Miramos tu galería y te proponemos los viajes que encontremos. " +
            "Tú decides cuáles guardar.",
        color = Crema2, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 6.dp),
    )

    // Crear un viaje a mano.
    Spacer(Modifier.height(14.dp))
    Text("O crearlo a mano", color = Crema, style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(value = nuevoNombre.value, onValueChange = { nuevoNombre.value = it }, label = { Text("Nombre (ej. Marruecos)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = nuevoDestino.value, onValueChange = { nuevoDestino.value = it }, label = { Text("Destino") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Dates are kept as strings, with "" meaning unset: blank becomes null for the picker, and
        // a cleared picker (null) is stored back as "".
        CampoFecha(nuevaFechaInicio.value.ifBlank { null }, {
            nuevaFechaInicio.value = it ?: ""
            // No puede terminar antes de empezar: si la ida pasa por
            // delante de la vuelta, empujamos la vuelta.
            if (it != null && nuevaFechaFin.value.isNotBlank() && nuevaFechaFin.value < it) {
                nuevaFechaFin.value = it
            }
        }, "Empezó", Modifier.weight(1f))
        CampoFecha(
            nuevaFechaFin.value.ifBlank { null },
            { nuevaFechaFin.value = it ?: "" },
            "Terminó", Modifier.weight(1f),
            nuevaFechaInicio.value.ifBlank { null },
        )
    }
    // Grupo del viaje.
    Text("¿Quién viene contigo?", color = Crema, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 14.dp))
    SelectorPersonas(nuevasPersonas.value, { nuevasPersonas.value = it })
    Button(
        onClick = { alcance.launch {
        // The busy flag is raised and any earlier error cleared before the network call. The flag
        // also disables the button, which blocks a second tap.
        creandoViaje.value = true; error.value = ""
        try {
            // Name and destination are trimmed, and blank dates go to Api as null.
            // extensionBorradorDias is 0 when there is no end date; otherwise pendientesPorDefecto
            // computes it from both date strings.
            val nuevo = Api.crearViaje(
                nuevoNombre.value.trim(), nuevoDestino.value.trim(),
                nuevaFechaInicio.value.ifBlank { null }, nuevaFechaFin.value.ifBlank { null },
                extensionBorradorDias =
                    if (nuevaFechaFin.value.isBlank()) 0
                    else pendientesPorDefecto(nuevaFechaInicio.value, nuevaFechaFin.value),
                personaIds = nuevasPersonas.value.toList(),
            )
            // The form is cleared only after Api.crearViaje returns, so a failed attempt keeps
            // what the user typed for a retry.
            nuevoNombre.value = ""; nuevoDestino.value = ""
            nuevaFechaInicio.value = ""; nuevaFechaFin.value = ""
            nuevasPersonas.value = emptySet()
            // Directo a la ruta que se acaba de crear.
            alAbrirViaje(nuevo.id)
        } catch (e: Exception) { error.value = e.message ?: "error" }
        // This sits after the try/catch, so the busy flag drops whether creation succeeded or its
        // exception was turned into the error text.
        creandoViaje.value = false
    } },
        enabled = !creandoViaje.value && nuevoNombre.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    ) {
    // Dots replace the label while the flag is up.
    if (creandoViaje.value) LoadingDots(color = Carbon) else Text("Crear y abrir ruta")
    }

    TextButton(onClick = { alcance.launch {
        // Errors from Api.salir are swallowed, so alSalir always runs and the user leaves the
        // screen even if the server call fails.
        try { Api.salir() } catch (_: Exception) { }
        alSalir()
    } }, modifier = Modifier.fillMaxWidth()) { Text("Salir") }

    // La cuenta: correo y el borrado definitivo.
    Text("Tu cuenta", modifier = Modifier.padding(top = 18.dp), color = Crema, style = MaterialTheme.typography.titleSmall)
    // The email line appears only when there is a current user with an email.
    val correo = Api.usuarioActual?.email
    if (correo != null) {
        Text(correo, color = Crema2, style = MaterialTheme.typography.bodySmall)
    }
    Text(
        "Tus datos son tuyos. Puedes descargar cada viaje desde su pantalla, " +
            "y borrar la cuenta entera cuando quieras: se va todo, sin papelera ni copias nuestras.",
        color = Crema2, style = MaterialTheme.typography.bodySmall,
    )
    TextButton(onClick = { alHerramientas() }, modifier = Modifier.fillMaxWidth()) {
        Text("Importar, unir y unir entre cuentas", color = Amber)
    }
    // This only raises the caller's flag; nothing is deleted from here.
    TextButton(onClick = { borrandoCuenta.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text("Borrar la cuenta y todos sus viajes", color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(40.dp))
}
