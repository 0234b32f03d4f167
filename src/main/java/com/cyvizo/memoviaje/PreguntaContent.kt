package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

/**
 * Every MutableState here belongs to the caller, so writes made by this class update the caller's
 * screen.
 */
class PreguntaContent (
    private val pregunta: Pregunta,
    private val respuesta: MutableState<String>,
    private val alcance: CoroutineScope,
    private val viajeId: String,
    private val iPregunta: MutableState<Int>,
    private val viaje: MutableState<Viaje?>,
    private val preguntas: MutableState<List<Pregunta>>,
    private val error: MutableState<String>,

) {

    @Composable
    fun ColumnScope.Content( ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "COMPLETAR EL RECUERDO",
                color = Oro,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                pregunta.texto,
                modifier = Modifier.padding(vertical = 8.dp),
                color = Crema,
                style = MaterialTheme.typography.titleSmall
            )
            OutlinedTextField(
                value = respuesta.value,
                onValueChange = { respuesta.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("O saltala") },
                singleLine = true
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Skipping clears the draft so the next question starts empty, and sends nothing.
                TextButton(
                    onClick = { respuesta.value = ""; iPregunta.value++ },
                    modifier = Modifier.weight(1f)
                ) { Text("Saltar") }
                Button(
                    onClick = {
                        alcance.launch {
                            // If responder throws, the draft and the question index stay as they
                            // were, so the user can retry.
                            try {
                                // The trimmed answer is sent, and the button is only enabled when
                                // that trimmed text is non-empty.
                                viaje.value = Api.responder(viajeId, pregunta, respuesta.value.trim())
                                // A failed reload is swallowed and leaves an empty list rather
                                // than setting the error.
                                respuesta.value = ""; iPregunta.value++
                                preguntas.value = try { Api.preguntas(viajeId) } catch (_: Throwable) { emptyList() }
                                // Tras recargar las preguntas se vuelve a la primera
                                iPregunta.value = 0
                            } catch (e: Exception) {
                                // An exception without a message still shows "Error".
                                error.value = e.message ?: "Error"
                            }
                        }
                    },
                    enabled = respuesta.value.trim().isNotEmpty(),
                    modifier = Modifier.weight(1f)
                ) { Text("Guardar respuesta") }
            }
            Text(
                "Se guarda como nota tuya. La IA no se inventa nada.",
                color = Crema2,
                style = MaterialTheme.typography.bodySmall
            )
        }

    }
}
