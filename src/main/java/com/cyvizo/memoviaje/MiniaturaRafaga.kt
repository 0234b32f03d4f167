package com.cyvizo.memoviaje

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Miniatura de una foto de la ráfaga, leída de la galería por su uri; la elegida lleva un borde terracota. */
@Composable
internal fun MiniaturaRafaga(foto: FotoLeida, elegida: Boolean) {
    val forma = RoundedCornerShape(8.dp)
    AsyncImage(
        model = foto.id,
        contentDescription = if (elegida) "La mejor" else null,
        modifier = Modifier.size(72.dp).clip(forma).then(if (elegida) Modifier.border(3.dp, Terracota, forma) else Modifier),
        contentScale = ContentScale.Crop,
    )
}
