/*
 * Wraps an OutlinedTextField so any typing stays on screen while only parsed ISO dates, or null
 * when cleared, reach the caller. Partial input such as "2024-0" is shown but reports nothing.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.clickable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalDate

/**
 * Campo de fecha: da "yyyy-MM-dd" en cuanto lo escrito es una fecha, o null si se vacía.
 * Una fecha anterior a [minimo] se queda en [minimo].
 */
@Composable
fun CampoFecha(valor: String?, alCambiar: (String?) -> Unit, etiqueta: String, modifier: Modifier = Modifier, minimo: String? = null) {
    // Keyed on valor, so a new value from the caller resets the text, while text that is not yet a
    // date survives recompositions with the same valor.
    var texto by remember(valor) { mutableStateOf(valor.orEmpty()) }
    OutlinedTextField(
        value = texto,
        onValueChange = { nuevo ->
            texto = nuevo
            if (nuevo.isBlank()) alCambiar(null)
            else runCatching { LocalDate.parse(nuevo.trim()) }.getOrNull()?.let { fecha ->
                val tope = minimo?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
                // Only the first ten characters of minimo are parsed. For example, typing
                // 2024-03-01 with minimo 2024-03-05 reports 2024-03-05, while the field still
                // shows 2024-03-01.
                alCambiar((if (tope != null && fecha < tope) tope else fecha).toString())
            }
        },
        modifier = modifier,
        label = { Text(etiqueta) },
        placeholder = { Text("aaaa-mm-dd") },
        trailingIcon = if (texto.isEmpty()) null else { { Text("×", Modifier.clickable { texto = ""; alCambiar(null) }) } },
        singleLine = true,
    )
}
