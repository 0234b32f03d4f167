/*
 * Holds counts and dates about the photo gallery and turns them into a Spanish message. The
 * message explains why no run of consecutive days reached the photo threshold.
 */
package com.cyvizo.memoviaje

import java.text.SimpleDateFormat
import java.util.Locale

data class ResumenGaleria(
    val fotosTotales: Int,
    val diasConFotos: Int,
    val masAntigua: Long?,
    val masReciente: Long?,
    val fotosPorDiaTipico: Int,
    val umbralUsado: Int
) {
    fun explicacion(): String {
        // With no photos, the message is about permission or cloud storage, and the other fields
        // are not used.
        if (fotosTotales == 0) {
            return "No hay ninguna foto guardada en este aparato. O no me has dado permiso, " +
                "o tus fotos están en la nube de Google Fotos y no descargadas aquí."
        }
        val formato = SimpleDateFormat("MMMM 'de' yyyy", Locale("es", "ES"))
        // A null timestamp prints as "?". Otherwise the value shows as a Spanish month name and
        // year.
        fun fecha(ms: Long?) = if (ms == null) "?" else formato.format(ms)
        return "He mirado $fotosTotales fotos repartidas en $diasConFotos días, " +
            "de ${fecha(masAntigua)} a ${fecha(masReciente)}. " +
            "Un día normal tuyo tiene $fotosPorDiaTipico fotos, así que busco días con " +
            "$umbralUsado o más. No hay ningún grupo de días seguidos que llegue a eso."
    }
}
