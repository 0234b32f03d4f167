package com.cyvizo.memoviaje

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Una celda de la ráfaga: la miniatura, marcada si es la elegida. */
@Composable
internal fun LazyItemScope.FilaRafaga(
    items: List<FotoLeida>,
    propuesta: PropuestaRafagas,
    indice: Int,
) {
    val f = items[indice]
    // Marked only when this photo's id equals propuesta.elegidaId.
    MiniaturaRafaga(f, f.id == propuesta.elegidaId)
}
