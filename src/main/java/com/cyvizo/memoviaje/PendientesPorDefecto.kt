package com.cyvizo.memoviaje

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Días que un viaje con fin sigue en borrador después de terminar: tantos como duró, y al menos
 * uno. Sin inicio (o ilegible) cuenta como un viaje de un día; un fin ilegible no da prórroga.
 */
fun pendientesPorDefecto(inicio: String, fin: String): Int {
    val hasta = runCatching { LocalDate.parse(fin.take(10)) }.getOrNull() ?: return 0
    val desde = runCatching { LocalDate.parse(inicio.take(10)) }.getOrNull() ?: hasta
    return (ChronoUnit.DAYS.between(desde, hasta) + 1).toInt().coerceAtLeast(1)
}
