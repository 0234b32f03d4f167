/*
 * Holds the sign-in and sign-up form state locally and hands the same state objects to
 * intentarAcceso together with alEntrar. One flag, registro, switches modes: it shows the name
 * field and is passed to EtiquetaAcceso and pantallaAccesoTextLabel for the button texts.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Entrar o crear la cuenta; los fallos los explica el servidor. */
@Composable
fun PantallaAcceso(alEntrar: () -> Unit) {
    val alcance = rememberCoroutineScope()
    // false means sign-in and true means sign-up.
    val registro = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    // ocupado and error are changed only through intentarAcceso or the mode switch below; the main
    // button is disabled while ocupado is true.
    val ocupado = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    Pagina {
        Spacer(Modifier.height(40.dp))
        Cabecera("Memoviaje", "Tus viajes, con sus fotos, sus paradas y su diario.")
        if (registro.value) {
            // The name keeps its text when the mode flips back, because its state stays remembered
            // while the field is hidden.
            OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = { Text("Nombre") }, singleLine = true)
        }
        OutlinedTextField(
            email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The transformation only masks what is drawn; pass.value holds the plain text.
        OutlinedTextField(
            pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Aviso(error.value, true)
        // Each tap launches in the composition scope, which is cancelled if the screen leaves
        // composition.
        Button(
            onClick = { alcance.launch { intentarAcceso(alEntrar, ocupado, error, registro, email, pass, nombre) } },
            enabled = !ocupado.value, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) { EtiquetaAcceso(registro) }
        // Switching modes also clears the error, so a message from one mode is not left showing in
        // the other.
        TextButton(
            onClick = { registro.value = !registro.value; error.value = "" },
            colors = ButtonDefaults.textButtonColors(containerColor = Crema2), modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { pantallaAccesoTextLabel(registro) }
    }
}
