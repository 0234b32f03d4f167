/*
 * Draws the dialog's Cancel button, which calls alCerrar and is disabled while a save is running.
 */
package com.cyvizo.memoviaje

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DialogoEditarParadaCerrar(private val alCerrar: () -> Unit, private val guardando: MutableState<Boolean>) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        // Reading guardando.value here redraws the button when saving starts or ends.
        TextButton(alCerrar, enabled = !guardando.value) {
            Text("Cancelar", color = Tinta)
        }
    }
}
