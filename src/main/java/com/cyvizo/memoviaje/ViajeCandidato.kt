package com.cyvizo.memoviaje

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Un viaje candidato: un rango de fechas y las fotos que lo forman.
 */
data class ViajeCandidato(
    val inicioMs: Long,
    val finMs: Long,
    val uris: List<Uri>
) {
    val numFotos: Int get() = uris.size
    /**
     * Counts whole 24-hour spans plus one. For example, 0 to 172,800,000 ms gives 3.
     */
    val dias: Int get() = (((finMs - inicioMs) / 86_400_000L) + 1).toInt()

    /** Rango de fechas legible, p. ej. "3 – 15 de agosto de 2025". */
    fun rango(): String {
        val mesDia = SimpleDateFormat("d 'de' MMMM", Locale("es", "ES"))
        val completo = SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es", "ES"))
        val soloDia = SimpleDateFormat("d", Locale("es", "ES"))
        // Including the year means August 2024 to August 2025 is not treated as the same month.
        val mismoMes = SimpleDateFormat("yyyy-MM", Locale.US).let {
            it.format(inicioMs) == it.format(finMs)
        }
        return when {
            // Both ends fall on the same local calendar day, so a single full date is shown.
            completo.format(inicioMs) == completo.format(finMs) -> completo.format(finMs)
            mismoMes -> "${soloDia.format(inicioMs)} – ${completo.format(finMs)}"
            else -> "${mesDia.format(inicioMs)} – ${completo.format(finMs)}"
        }
    }

    /** Nombre sugerido: el lugar si lo hay; si no, "Viaje de <Mes de año>". */
    fun nombrePropuesto(lugar: String?): String {
        // Capitalises the month, for example "agosto de 2025" becomes "Agosto de 2025".
        val mes = SimpleDateFormat("MMMM 'de' yyyy", Locale("es", "ES"))
            .format(inicioMs).let { it.replaceFirstChar { c -> c.uppercase() } }
        return if (lugar.isNullOrBlank()) "Viaje de $mes" else lugar
    }
}
