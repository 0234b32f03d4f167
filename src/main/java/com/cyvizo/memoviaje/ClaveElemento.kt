package com.cyvizo.memoviaje

/** Clave del elemento que ocupa la posición dada. */
internal class ClaveElemento<T>(
    private val clave: (T) -> Any?,
    private val elementos: List<T>,
) : (Int) -> Any? {
    /**
     * Reads elementos by position; an index outside the list throws.
     */
    override fun invoke(indice: Int): Any? = clave(elementos[indice])
}
