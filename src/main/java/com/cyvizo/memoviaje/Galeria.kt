package com.cyvizo.memoviaje

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private const val DIA_MS = 86_400_000L

/** Mes y año de un instante, en español: "junio 2024". */
fun mesDe(ms: Long): String {
    // Each call builds a new formatter because SimpleDateFormat is not thread-safe.
    val formato = SimpleDateFormat("MMMM yyyy", Locale("es", "ES"))
    val calendario = Calendar.getInstance().apply { timeInMillis = ms }
    return formato.format(calendario.time)
}
