package com.cyvizo.memoviaje

/**
 * Miniatura de una foto junto con su huella y su nitidez.
 *
 * [dataUrl] puede ser nulo.
 */
internal data class MiniaturaConAnalisis(val dataUrl: String?, val huella: Long?, val nitidez: Double)
