package com.cyvizo.memoviaje

/**
 * Content-type function that returns null for every card it receives.
 */
object TiraTarjetasContentTypeNull : (Api.Tarjeta) -> Any? {
    override fun invoke(item: Api.Tarjeta): Any? = null
}
