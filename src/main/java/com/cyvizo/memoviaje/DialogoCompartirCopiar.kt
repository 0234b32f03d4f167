/*
 * Shows the dialog's secondary button. With a share url it copies that url to the clipboard;
 * without one it acts as a close button.
 */
package com.cyvizo.memoviaje

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

@Composable
internal fun DialogoCompartirCopiar(
    url: String?,
    portapapeles: ClipboardManager,
    alCerrar: () -> Unit,
    guardando: MutableState<Boolean>,
) {
    if (url != null) {
        TextButton(
            onClick = { portapapeles.setText(AnnotatedString(url)) },
        ) { Text(text = "Copiar enlace", color = Madera) }
    } else {
        // Closing is blocked while guardando is true, so the dialog stays open until the save
        // finishes.
        TextButton(onClick = alCerrar, enabled = !guardando.value) {
            Text(text = "Cerrar", color = Tinta)
        }
    }
}
