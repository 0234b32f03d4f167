/*
 * Supplies the label for a day's share button: the ocupadoDia text when it is non-empty, otherwise
 * "Compartir el día".
 */
package com.cyvizo.memoviaje

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DiaPlegableButtonContent(
    private val ocupadoDia: String,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(if (ocupadoDia.isNotEmpty()) ocupadoDia else "Compartir el día")
  }
}
