package com.cyvizo.memoviaje

/** Tipo de contenido por defecto de la lista: ninguno para cualquier elemento. */
internal object TipoNulo : (Any?) -> Any? {
    /**
     * Returns null for every element, so all share one content type.
     */
    override fun invoke(elemento: Any?): Any? = null
}
