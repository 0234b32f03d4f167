/*
 * Renders the share dialog's confirm button. A click launches the save step in the given coroutine
 * scope and passes it the shared status and option states so the save can update them. The
 * button's label comes from DialogoCompartirBoton.
 */
package com.cyvizo.memoviaje

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DialogoCompartirAccion(
    alcance: CoroutineScope,
    viajeId: String,
    alActualizado: (Viaje) -> Unit,
    guardando: MutableState<Boolean>,
    revocando: MutableState<Boolean>,
    error: MutableState<String>,
    diario: MutableState<Boolean>,
    mapa: MutableState<Boolean>,
    fotos: MutableState<Boolean>,
    dias: MutableState<Int?>,
    url: String?,
) {
    // Disabled while either a save or a revoke is in progress, so this button cannot start a
    // request that overlaps another one.
    TextButton(
        onClick = {
            alcance.launch {
                // Builds the save action from the shared states and invokes it with the launched
                // coroutine's scope.
                DialogoCompartirGuardar(
                    viajeId, alActualizado, guardando, error, diario, mapa, fotos, dias,
                )(this)
            }
        },
        enabled = !guardando.value && !revocando.value,
    ) {
        DialogoCompartirBoton(url, guardando).Contenido(this)
    }
}
