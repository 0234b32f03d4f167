/*
 * Owns the library screen state, loads the trip list once, and hands everything to
 * PantallaBibliotecaContenido, including the new-trip form fields. borrandoCuenta is also passed
 * there and opens the account-deletion dialog drawn here. That dialog takes the password and runs
 * DialogoBorrarCuentaGuardar with alSalir.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch

/** La biblioteca: carga mis viajes y pinta [PantallaBibliotecaContenido]; y el borrado de la cuenta. */
@Composable
fun PantallaBiblioteca(alDetectar: () -> Unit, alAbrirViaje: (String) -> Unit, alSalir: () -> Unit, alHerramientas: () -> Unit) {
    val alcance = rememberCoroutineScope()
    val viajes = remember { mutableStateOf(emptyList<ResumenViaje>()) }
    val cargando = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // The new-trip form lives here as state objects, so its text survives recompositions of the
    // content that edits it.
    val nuevoNombre = remember { mutableStateOf("") }
    val nuevoDestino = remember { mutableStateOf("") }
    val nuevaFechaInicio = remember { mutableStateOf("") }
    val nuevaFechaFin = remember { mutableStateOf("") }
    val nuevasPersonas = remember { mutableStateOf(emptySet<String>()) }
    val creandoViaje = remember { mutableStateOf(false) }
    val borrandoCuenta = remember { mutableStateOf(false) }
    // Runs once on entering composition. On failure the list stays empty and the message goes to
    // error; either way, cargando ends false.
    LaunchedEffect(Unit) {
        try { viajes.value = Api.listarViajes() } catch (e: Exception) { error.value = e.message ?: "Error" }
        cargando.value = false
    }
    Pagina {
        PantallaBibliotecaContenido(
            alDetectar, alcance, alAbrirViaje, alSalir, alHerramientas, viajes, cargando, error, nuevoNombre, nuevoDestino,
            nuevaFechaInicio, nuevaFechaFin, nuevasPersonas, creandoViaje, borrandoCuenta,
        )
    }
    // These states are remembered inside this branch, so closing and reopening the dialog starts
    // with an empty password, no error and borrando false.
    if (borrandoCuenta.value) {
        val pass = remember { mutableStateOf("") }
        val errorBorrado = remember { mutableStateOf("") }
        val borrando = remember { mutableStateOf(false) }
        // While borrando is true, an outside tap, Cancel and confirm all do nothing, so the dialog
        // cannot close while a deletion is running. borrando is set before launching, so the
        // button disables at once.
        AlertDialog(
            onDismissRequest = { if (!borrando.value) borrandoCuenta.value = false },
            title = { Text("Borrar la cuenta") },
            text = {
                Column {
                    Text("Se borran la cuenta y todos sus viajes. Escribe tu contraseña para confirmarlo.")
                    OutlinedTextField(pass.value, { pass.value = it }, label = { Text("Contraseña") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    // errorBorrado is the dialog's own message, kept apart from the screen's
                    // error.
                    Aviso(errorBorrado.value, true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    borrando.value = true; errorBorrado.value = ""
                    alcance.launch { DialogoBorrarCuentaGuardar(alSalir, pass, errorBorrado, borrando)(this) }
                }, enabled = !borrando.value) { DialogoBorrarCuentaBoton(borrando).Contenido(this) }
            },
            dismissButton = { TextButton(onClick = { borrandoCuenta.value = false }, enabled = !borrando.value) { Text("Cancelar", color = Tinta) } },
        )
    }
}
