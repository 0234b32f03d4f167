package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DialogoCompartirAnular(revocando: androidx.compose.runtime.MutableState<Boolean>) {
    // The label shows that the revoke is still running.
    Text(
        text = if (revocando.value) "Anulando…" else "Anular",
        color = Tinta,
    )
}
