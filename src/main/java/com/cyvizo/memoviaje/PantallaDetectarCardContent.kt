/*
 * Renders the body of one detected trip candidate as a card: its proposed name, a summary line
 * with photo count, date range and days, and a button that creates the trip. The button launches
 * crearViajeYGuardar in the caller's scope and shares the creando, error and estado states with
 * it. While creando is true the button is disabled, which keeps a second tap from starting a
 * duplicate creation.
 */
package com.cyvizo.memoviaje

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenido de cada tarjeta de viaje candidato en la detección automática.
 */
@Composable
internal fun ColumnScope.PantallaDetectarCardContent(
    c: ViajeCandidato,
    lugar: String,
    alcance: CoroutineScope,
    contexto: Context,
    alAbrirViaje: (String) -> Unit,
    creando: MutableState<Boolean>,
    error: MutableState<String>,
    estado: MutableState<String>
) {
    Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
        // The title comes from the candidate combined with the lugar string passed in, so it
        // changes whenever the caller passes a different place name.
        val nombre = c.nombrePropuesto(lugar)
        Text(
            nombre,
            style = MaterialTheme.typography.titleMedium,
            color = Crema
        )
        Text(
            "${c.numFotos} fotos · ${c.rango()} · ${c.dias} días",
            style = MaterialTheme.typography.bodySmall,
            color = Crema2
        )
        Button(
            {
                alcance.launch {
                    // Setting creando disables the button through enabled below. Clearing error
                    // removes the message left by an earlier failed attempt before the new one
                    // starts.
                    creando.value = true; error.value = ""
                    try {
                        crearViajeYGuardar(c, lugar, alAbrirViaje, creando, error, estado, contexto)
                    } catch (e: Exception) {
                        // Exceptions without a message get a fixed text. The finally
                        // re-enables the button on success or failure.
                        error.value = e.message ?: "No he podido crear el viaje"
                    } finally {
                        creando.value = false
                    }
                }
            },
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = !creando.value
        ) {
            Text("Hacer este viaje")
        }
    }
}
