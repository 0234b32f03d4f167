/*
 * Shows the tools page: a back link, the installed version name from BuildConfig, and a button
 * that runs PantallaHerramientasComprobar in a coroutine tied to this composition. The button
 * hands it the version, estado and buscando states. Whatever ends up in estado, and in the notas
 * of version, is shown under the button.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** Herramientas: por ahora, buscar una versión nueva de la app. */
@Composable
fun PantallaHerramientas(alVolver: () -> Unit) {
    val alcance = rememberCoroutineScope()
    val version = remember { mutableStateOf<VersionApp?>(null) }
    val estado = remember { mutableStateOf("") }
    val buscando = remember { mutableStateOf(false) }
    Pagina {
        TextButton(onClick = alVolver) { Text("← Biblioteca", color = Crema2) }
        Cabecera("Herramientas", "Tienes la versión ${BuildConfig.VERSION_NAME}.")
        // buscando turns true before the launch, which disables the button at once so taps can't
        // start overlapping checks. Nothing in this function sets it back to false.
        Button(
            onClick = { buscando.value = true; alcance.launch { PantallaHerramientasComprobar(version, estado, buscando)() } },
            enabled = !buscando.value, modifier = Modifier.fillMaxWidth(),
        ) { PantallaHerramientasBotonTexto(buscando) }
        if (estado.value.isNotBlank()) Text(estado.value, color = Crema, style = MaterialTheme.typography.bodyMedium)
        version.value?.notas?.let { Text(it, color = Crema2, style = MaterialTheme.typography.bodySmall) }
    }
}
