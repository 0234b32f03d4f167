/*
 * Renders one short notice as padded small body text in a column, dark red when it reports an
 * error and in the Crema2 colour otherwise.
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Text and error flag are fixed at construction, so showing a different message needs a new
 * instance.
 */
internal class AvisoContent(
    private val texto: String,
    private val error: Boolean,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Text(
            text = texto,
            modifier = Modifier.padding(12.dp),
            color = if (error) Color(0xFF9B2C22) else Crema2,
            style = MaterialTheme.typography.bodySmall,
        )
  }
}
