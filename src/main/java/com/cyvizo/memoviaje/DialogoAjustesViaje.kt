/*
 * Shows a full-screen, scrollable form for editing a trip's name, destination, start and end dates
 * and the people who came, and starts a save. Every form value lives in a MutableState holder
 * owned by the caller, so each edit is written straight back to that holder and is kept when this
 * composable recomposes. Dates are stored as strings, with a blank string meaning no date, and
 * become nullable values only where they reach the date fields. Saving runs in the coroutine scope
 * the caller passes in, and the guardando flag controls both closing and the save button.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DialogoAjustesViaje(
    alCerrar: () -> Unit,
    alcance: CoroutineScope,
    viajeId: String,
    alGuardado: (Viaje) -> Unit,
    guardando: MutableState<Boolean>,
    nombre: MutableState<String>,
    destino: MutableState<String>,
    fechaInicio: MutableState<String>,
    fechaFin: MutableState<String>,
    personasElegidas: MutableState<Set<String>>,
    error: MutableState<String>
) {
    Box(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).widthIn(max = 720.dp)
                .padding(all = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Taps on Cerrar do nothing while guardando is true, so the form can't be dismissed in
            // that state.
            TextButton(
                onClick = {
                    if (!guardando.value) {
                        alCerrar()
                    }
                }
            ) {
                Text("Cerrar")
            }
            Cabecera("Ajustes del viaje")
            OutlinedTextField(
                value = nombre.value,
                onValueChange = { nombre.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre") },
                singleLine = true
            )
            OutlinedTextField(
                value = destino.value,
                onValueChange = { destino.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Destino") },
                singleLine = true
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A blank start string is passed as null, and a null coming back from the field is
                // stored as an empty string, so blank and null mean the same thing on both sides.
                CampoFecha(
                    valor = fechaInicio.value.takeIf { it.isNotBlank() },
                    alCambiar = {
                        fechaInicio.value = it ?: ""
                        // An end date earlier than the new start date is moved up to it
                        if (it != null && fechaFin.value.isNotBlank() && fechaFin.value < it) {
                            // The check uses String comparison, which is lexicographic, so it
                            // orders dates correctly only if their text sorts in date order.
                            fechaFin.value = it
                        }
                    },
                    etiqueta = "Empezó",
                    modifier = Modifier.weight(1.0f)
                )
                // The current start date is passed as minimo so the end field can bound what it
                // offers. With no start date, minimo is null.
                CampoFecha(
                    valor = fechaFin.value.takeIf { it.isNotBlank() },
                    alCambiar = {
                        fechaFin.value = it ?: ""
                    },
                    etiqueta = "Terminó",
                    modifier = Modifier.weight(1.0f),
                    minimo = fechaInicio.value.takeIf { it.isNotBlank() }
                )
            }
            Text(
                text = "¿Quién vino?",
                modifier = Modifier.padding(top = 18.dp),
                color = Crema,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "El diario los llama por su nombre en vez de «los demás».",
                color = Crema2,
                style = MaterialTheme.typography.bodySmall
            )
            // Each change replaces the whole selected set rather than adding or removing a single
            // person.
            SelectorPersonas(
                elegidas = personasElegidas.value,
                alCambiar = {
                    personasElegidas.value = it
                },
                modifier = Modifier.padding(top = 8.dp)
            )
            Aviso(error.value, true)
            // Saving is allowed only when guardando is false and the name has a non-whitespace
            // character. A name made only of spaces keeps the button disabled.
            val enabled = !guardando.value && nombre.value.isNotBlank()
            Button(
                onClick = {
                    alcance.launch {
                        // The click only launches a coroutine. The save object is built from the
                        // current holders and is then invoked with that coroutine's own scope as
                        // its argument.
                        DialogoAjustesViajeGuardar(
                            viajeId, alGuardado, guardando, error, nombre, destino,
                            fechaInicio, fechaFin, personasElegidas
                        )(this)
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 40.dp),
                enabled = enabled
            ) {
                // The label follows guardando and switches to "Guardando…" while that flag is
                // true.
                Text(if (guardando.value) "Guardando…" else "Guardar")
            }
        }
    }
}
