package com.cyvizo.memoviaje

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DialogoCompartirAccion(
    alcance: CoroutineScope,
    viajeId: String,
    alActualizado: (Viaje) -> Unit,
    guardando: androidx.compose.runtime.MutableState<Boolean>,
    revocando: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    diario: androidx.compose.runtime.MutableState<Boolean>,
    mapa: androidx.compose.runtime.MutableState<Boolean>,
    fotos: androidx.compose.runtime.MutableState<Boolean>,
    dias: androidx.compose.runtime.MutableState<Int?>,
    url: String?,
) {
    // Disabled while a save or a revoke is running, so the two requests never overlap from this
    // dialog.
    TextButton(
        onClick = {
            alcance.launch {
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
