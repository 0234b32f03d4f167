package com.cyvizo.memoviaje

/** Una foto de un viaje. */
data class Foto(
    val id: String,
    val url: String?,
    val miniatura: String?,
    val fecha: String?,
) {
    /** La url o, si falta, la miniatura. */
    val grande: String? get() = url ?: miniatura

    /** La miniatura o, si falta, la url. */
    val pequena: String? get() = miniatura ?: url
}
