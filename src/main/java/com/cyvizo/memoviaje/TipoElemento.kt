package com.cyvizo.memoviaje

/** Tipo de contenido del elemento que ocupa la posición dada. */
internal class TipoElemento<T>(
    private val tipo: (T) -> Any?,
    private val elementos: List<T>,
) : (Int) -> Any? {
    /**
     * Same lookup as ClaveElemento, so indices must stay within elementos.
     */
    override fun invoke(indice: Int): Any? = tipo(elementos[indice])
}
