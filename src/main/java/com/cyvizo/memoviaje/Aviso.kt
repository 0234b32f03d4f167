package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

/** Una línea de aviso; sin texto no pinta nada. */
@Composable
fun Aviso(texto: String?, error: Boolean = false) {
    if (!texto.isNullOrBlank()) Column { AvisoContent(texto, error)(this) }
}
