/*
 * Label for the revoke button, which switches to a progress text while revocando is true.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DialogoCompartirAnular(revocando: MutableState<Boolean>) {
    Text(
        text = if (revocando.value) "Anulando…" else "Anular",
        color = Tinta,
    )
}
