package com.cyvizo.memoviaje

/**
 * Una foto leída del carrete: momento, lugar y lo que se sabe de la imagen.
 * Lo que no se consigue leer llega vacío.
 */
data class FotoLeida(
    val id: String,
    /** Momento de la foto en ISO 8601. Null si la foto no llevaba fecha. */
    val fechaIso: String?,
    val lat: Double?,
    val lon: Double?,
    /** Miniatura de la foto. */
    val miniatura: String? = null,
    /** Huella de la imagen. */
    val huella: Long? = null,
    /** Nitidez de la imagen. */
    val nitidez: Double = 0.0,
    val peso: Long = 0,
) {
    val tieneFecha get() = fechaIso != null
    /**
     * Both coordinates are required, so a photo with only one of them counts as having no GPS.
     */
    val tieneGps get() = lat != null && lon != null
}
