/*
 * Shows the account's people as selectable chips, with a small form below to add a new person. The
 * caller owns the selection: a chip click only builds a new set and passes it to alCambiar, so
 * chips reflect whatever elegidas the caller passes back. The people list, both text fields, the
 * busy flag and the error text are local remembered state. The list loads once, and all of that
 * state goes to anadirPersona when the button is pressed.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Las personas de la cuenta para elegir quién viene, y el alta de una nueva. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SelectorPersonas(elegidas: Set<String>, alCambiar: (Set<String>) -> Unit, modifier: Modifier = Modifier) {
    val alcance = rememberCoroutineScope()
    val personas = remember { mutableStateOf(emptyList<Persona>()) }
    val nombreNueva = remember { mutableStateOf("") }
    val relacionNueva = remember { mutableStateOf("") }
    val anadiendo = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // With the key Unit, this runs once each time the composable enters composition, not on every
    // recomposition. A failed load leaves the list empty and stores the exception message, or
    // "Error" when the exception has none.
    LaunchedEffect(Unit) {
        try { personas.value = Api.personas() } catch (e: Exception) { error.value = e.message ?: "Error" }
    }
    Column(modifier) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Until the load finishes there are no chips, only the form. A chip's id toggles in or
            // out of the set: with elegidas {a}, tapping b sends {a, b}, and tapping a sends {}.
            personas.value.forEach { p ->
                FilterChip(
                    selected = p.id in elegidas,
                    onClick = { alCambiar(if (p.id in elegidas) elegidas - p.id else elegidas + p.id) },
                    label = { Text(p.nombre) },
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split the row between the two fields, name and relation.
            OutlinedTextField(nombreNueva.value, { nombreNueva.value = it }, Modifier.weight(1f), label = { Text("Nombre") }, singleLine = true)
            OutlinedTextField(relacionNueva.value, { relacionNueva.value = it }, Modifier.weight(1f), label = { Text("Relación") }, singleLine = true)
        }
        // The button is disabled whenever anadiendo is true. That same state, with the list,
        // fields, error, selection and callback, is handed to anadirPersona inside the remembered
        // scope.
        TextButton(
            onClick = { alcance.launch { anadirPersona(personas, nombreNueva, relacionNueva, anadiendo, error, elegidas, alCambiar) } },
            enabled = !anadiendo.value, modifier = Modifier.padding(top = 4.dp),
        ) { Text("Añadir persona", color = Amber) }
        // One message slot serves both the initial load and the add action.
        Aviso(error.value, true)
    }
}
