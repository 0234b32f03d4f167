package com.cyvizo.memoviaje

/**
 * Lo que se obtiene del análisis de una foto: la **huella** para reconocer duplicados y la
 * **nitidez** para reconocer las borrosas.
 */
data class AnalisisFoto(val huella: Long, val nitidez: Double)
