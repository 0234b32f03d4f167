package com.cyvizo.memoviaje

import android.Manifest
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Respuesta a la petición de permisos de ubicación. Con ellos concedidos arranca el recorrido
 * (grabando); si falta alguno, vuelve a pedir la explicación (explicando). pideSiempre dice si la
 * petición incluía el permiso en segundo plano (Android 10 en adelante).
 */
internal fun tratarPermisosRuta(
    pideSiempre: Boolean,
    context: Context,
    viajeId: String,
    grabando: MutableState<Boolean>,
    explicando: MutableState<Boolean>,
    resultado: Map<String, Boolean>,
) {
    val ubicacion = resultado[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val siempre = !pideSiempre || resultado[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == true
    if (ubicacion && siempre) {
        ServicioRuta.arrancar(context, viajeId)
        grabando.value = true
    } else {
        explicando.value = true
    }
}
